package com.sollanix.util.process;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

// L6: the sample child started through startChild, its output pumped back by ChildStdOutMonitor
public class StartupChildTest {

	@Test
	public void childEchoesInputAndEndsOnExit() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Process child = StartupChild.startChild(StartupChild.class.getName(), out);
		OutputStream in = child.getOutputStream();
		// Each line ends in \n to be read whole; !EXIT! makes the child quit.
		in.write("hello\n!EXIT!\n".getBytes());
		in.flush();
		assertTrue(child.waitFor(10, TimeUnit.SECONDS));
		// The child can exit before the pump has copied its last line, so wait up to 5 s for it.
		long end = System.currentTimeMillis() + 5000;
		while (!out.toString().contains("StartupChild READ:!EXIT!") && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(out.toString().contains("StartupChild loaded...\n"));
		assertTrue(out.toString().contains("StartupChild READ:hello\n"));
		assertTrue(out.toString().contains("StartupChild READ:!EXIT!\n"));
	}

	@Test
	public void childEndsAtEndOfInput() throws Exception {
		Process child = StartupChild.startChild(StartupChild.class.getName(), new ByteArrayOutputStream());
		// Closing stdin is end of input, which must end the child without !EXIT!.
		child.getOutputStream().close();
		assertTrue(child.waitFor(10, TimeUnit.SECONDS));
	}
}
