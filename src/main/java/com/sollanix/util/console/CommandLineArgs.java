/*
 * Parses a command-line array against switches and value-taking arguments that are declared
 * beforehand through chained add calls. attach walks the tokens and stores each value in the maps.
 * For names registered with a field, it also writes the value into a public field of the mapper
 * object by reflection. getArg, isSet and getHelp read the same maps, so they report defaults
 * until attach has run.
 */
package com.sollanix.util.console;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandLineArgs {

	private String[] commandline = null;
	
	/**
	 * Help text per switch or argument name; registering a name again replaces its earlier text.
	 */
	private Map<String, String> helpText = new LinkedHashMap<String, String>();
	private Map<String, Boolean> switches = new LinkedHashMap<String, Boolean>();
	private Map<String, String> args = new LinkedHashMap<String, String>();
	
	/**
	 * Object whose public fields receive parsed values in attach; null turns field mapping off.
	 */
	private Object mapper = null;
	/**
	 * Maps an option name to the name of the mapper field that receives its value.
	 */
	private Map<String, String> dataMapper = new LinkedHashMap<String, String>();
	
	private String usage;

	public CommandLineArgs() {
		this(null);
	}

	public CommandLineArgs(Object mapper) {
		this.mapper = mapper;
	}
	
	/**
	 * Without help text the name is listed in getHelp with a placeholder line.
	 */
	public CommandLineArgs addSwitch(String name, Boolean isSet_default) {
		helpText.put(name, "No help information available.");
		switches.put(name, isSet_default);
		return this;
	}

	public CommandLineArgs addArgument(String name, String default_value) {
		helpText.put(name, "No help information available.");
		args.put(name, default_value);
		return this;
	}

	public CommandLineArgs addSwitch(String name, Boolean isSet_default, String helpText) {
		this.helpText.put(name, helpText);
		switches.put(name, isSet_default);
		return this;
	}
	
	public CommandLineArgs addArgument(String name, String default_value, String helpText) {
		this.helpText.put(name, helpText);
		args.put(name, default_value);
		return this;
	}
	
	/**
	 * The parsed value is also written, as a String, into the named public field of mapper.
	 */
	public CommandLineArgs addArgumentField(String name, String field, String default_value, String helpText) {
		addArgument(name, default_value, helpText);
		dataMapper.put(name, field);
		return this;
	}

	/**
	 * The field receives Boolean true when the switch appears and is left untouched otherwise.
	 */
	public CommandLineArgs addSwitchField(String name, String field, Boolean isSet_default, String helpText) {
		addSwitch(name, isSet_default, helpText);
		dataMapper.put(name, field);
		return this;
	}

	public String getArg(String argument) {
		return args.get(argument);
	}

	public boolean isSet(String argument) {
		// Unregistered names and switches registered with a null default count as not set.
		if(switches.get(argument) != null) return switches.get(argument);
		else return false;
	}

	/**
	 * Falls back to defaultValue only when the stored value is null, e.g. an argument registered
	 * with a null default that the command line did not supply.
	 */
	public String getArg(String argument, String defaultValue) {
		if(args.get(argument) != null) return getArg(argument);
		else return defaultValue;
	}

	public CommandLineArgs attach(String[] commandline) {
		this.commandline = commandline;
		
		int i = 0;
		
		// Registered here, so in getHelp it follows the switches added before attach.
		switches.put("--help", false);
		helpText.put("--help", "Print this information");
		
		try {
			String arg;
			while(true) {
				arg = commandline[i];
				// An argument consumes the next token as its value: for "--cloud-tier x", i moves
				// from 0 to 1 and x is stored. Tokens matching no name are skipped.
				if(args.containsKey(arg)) {
					args.put(arg, commandline[++i]);
					if(mapper != null && dataMapper.containsKey(arg)) {
						// getField finds only public fields, inherited ones included; a missing
						// name throws and ends parsing through the catch below.
						Field f = mapper.getClass().getField(dataMapper.get(arg));
						if(f != null) {
							f.setAccessible(true);
							f.set(mapper, commandline[i]);
						}
					}
				} else if(switches.containsKey(arg)) {
					switches.put(arg, true);
					if(mapper != null && dataMapper.containsKey(arg)) {
						Field f = mapper.getClass().getField(dataMapper.get(arg));
						if(f != null) {
							f.setAccessible(true);
							f.set(mapper, switches.get(arg));
						}
					}
				}
				// Stops once i reaches the array length, so the last token is still processed.
				if(!(++i < commandline.length)) break;
			}
		} catch (Exception e) {
			// Any exception, such as an argument in last position with no value, abandons the
			// remaining tokens; values stored before it are kept.
			System.out.println("Error: Did not understand arguments.");
		}
		
		return this;
	}

	public void setUsage(String string) {
		usage = string;
	}
	
	public String getHelp() {

		// Lines end in CRLF; switches come before arguments, each name followed by its help text
		// indented one tab further.
		String output = "Usage:\r\n\r\n";

		if(usage != null) {
			output += usage + "\r\n";
		}
		
		output += "Switches:\r\n";
		for(String argLabel : switches.keySet()) {
			output += "\t" + argLabel + "\r\n";
			output += "\t\t" + helpText.get(argLabel) + "\r\n";
		}
		
		output += "Arguments:\r\n";
		for(String argLabel : args.keySet()) {
			output += "\t" + argLabel + "\r\n";
			output += "\t\t" + helpText.get(argLabel) + "\r\n";
		}
		
		return output;
	}

	public void dumbValues() {
		System.out.println(args);
		System.out.println(switches);
	}

	/**
	 * Registers one argument with help text, two with the placeholder and one switch, then prints
	 * the parsed values and the help.
	 */
	public static void main(String[] argv) {
		CommandLineArgs args = new CommandLineArgs()
				.addArgument("--cloud-project", "project", "The name of the cloud project to use.")
				.addArgument("--cloud-subproject", "subproject")
				.addArgument("--cloud-tier", "tier")
				.addSwitch("--envtest", false, "This switch puts tool in test mode.")
				.attach(argv);
		
		args.dumbValues();
		
		System.out.println("project:" + args.getArg("--cloud-project"));
		System.out.println("envtest:" + args.isSet("--envtest"));
		System.out.println("help:\r\n" + args.getHelp());
	}
}
