/*
 * Wraps JGit for cloning, inspecting, pulling, switching branches and pushing. Each static method
 * opens or clones a repository, runs its commands and closes it, and the class keeps no fields.
 * push and cloneRepo attach a username and token provider only when both values are non-null;
 * switchBranch and pull always build one. Failures are printed; clone, findRepo and pull then
 * swallow them, while push, cloneRepo and switchBranch rethrow them wrapped in RuntimeException.
 */
package com.sollanix.util.git;

import java.io.File;
import java.util.Arrays;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.errors.UnsupportedCredentialItem;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.CredentialItem;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class DRGitUtil {

	
	/**
	 * Gives callers that need an object an instance method for clone; it just delegates to the
	 * static clone.
	 */
	public static class GitWrapper {
		public void clone(String dir, String url) {
			DRGitUtil.clone(dir,url);
		}
	}
	
	/**
	 * The provider reports support for every credential item but get fills none in, so the clone
	 * can only succeed against URLs that ask for no credentials. Any failure is printed and
	 * swallowed, so the caller cannot tell whether the clone worked.
	 */
	public static void clone(String dir, String url) {
		try { 
		  CloneCommand cmd =Git.cloneRepository() 
		                     .setURI(url)
		                     .setDirectory(new File(dir))
		                     .setCredentialsProvider(new CredentialsProvider() {
				                     	
								public boolean supports(CredentialItem... items) {
									return true;
								}
								
								public boolean isInteractive() {
									return false;
								}
								
								public boolean get(URIish uri, CredentialItem... items) throws UnsupportedCredentialItem {
									return false;
								}
							});
		  
		  cmd.call(); 
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Same as the two-argument clone but with no directory set, so JGit chooses the target
	 * location from the URL.
	 */
	public static void clone(String url) {
		try { 
			CloneCommand cmd = Git.cloneRepository() 
					.setURI(url) 
					.setCredentialsProvider(new CredentialsProvider() {
								public boolean supports(CredentialItem... items) {
									return true;
								}
								
								public boolean isInteractive() {
									return false;
								}
								
								public boolean get(URIish uri, CredentialItem... items) throws UnsupportedCredentialItem {
									return false;
								}
							});
			cmd.call(); 
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	

	/**
	 * Prints details of the repository found in the given directory.
	 */
	public static void findRepo(String dir) {
		try {
			
			// Git.open throws if dir holds no repository; the catch below prints the error and the
			// method returns.
			Git gitObj = Git.open(new File(dir));

			Repository repository = gitObj.getRepository();

			if (repository != null) {

				org.eclipse.jgit.lib.Repository repofind = repository;
				System.out.println("GIT DIR:"+repository.getDirectory().getAbsolutePath());

			if (repofind != null) {
				RevWalk repoWalk=new RevWalk(repofind);
				// Strips the ".git" suffix to get the work tree root, for example
				// /home/u/proj/.git becomes /home/u/proj. The loop below uses it to print file
				// paths relative to the root.
				String root=repofind.getDirectory().getCanonicalPath().replace(File.separatorChar+".git", "");
				System.out.println("	REPO DIR:" + repofind.getDirectory().getCanonicalPath());
				System.out.println("Description:" + repofind.getGitwebDescription());
				System.out.println("Branch:" + repofind.getBranch());
				System.out.println("Full Branch:" + repofind.getFullBranch());
				System.out.println("WorkTree:" + repofind.getWorkTree().getCanonicalPath());
				System.out.println("IndexFile:" + repofind.getIndexFile().getCanonicalPath());
		    	for (String rms:repofind.getRemoteNames()) System.out.println("	RemoteName:"+rms);
				
				repofind.getAllRefs().keySet().forEach(ref1 -> {  System.out.println("refName:"+ref1); });
				
				System.out.println("WorkTree Files:");
				// Lists only top-level entries; directories are printed but not descended into.
				File[] wtroots=repofind.getWorkTree().listFiles();
				for (File wto:wtroots) {
		    		if (wto.isDirectory()) System.out.println("	Dir :" + wto);
		    		else {
		    			String fl=wto.getCanonicalPath();
		    			// Removes the root prefix, so /home/u/proj/a.txt prints as a.txt.
		    			if (!fl.startsWith(".")) fl=fl.replace(root+File.separator, "");
			    		else continue;
		    			System.out.println("	File["+fl+"]:" + wto);
		    		}
				}
	            
				System.out.println("Rev Walk:");
				// resolve("HEAD") yields no id in a repository without commits; parseCommit then
				// throws, and that ends up in the catch below.
				RevCommit commit=repoWalk.parseCommit(repofind.resolve("HEAD"));
    			System.out.println("Rev:" + commit.getName());
    			System.out.println("Auth:" + commit.getAuthorIdent());
    			System.out.println("Commiter:" + commit.getCommitterIdent());
    			System.out.println("FMsg:" + commit.getFullMessage());
    			System.out.println("Msg:" + commit.getShortMessage());
    			commit.getTree();
			
		    	new RevWalk(repofind).forEach(rev -> { System.out.println("	Rev:" + rev.getName());  });
			}
			}
			gitObj.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public static void push(File gitDir,String remoteURL, String buildDir) {
		// Uses buildDir as the branch name, commits with the message "Default", and pushes without
		// explicit credentials.
		push(gitDir,remoteURL, buildDir,"Default",null, null);
	}
	public static void push(File gitDir, String remoteURL, String userBranch, String commitMessage, String userId, String oauth) {
		try {
			Git gitObj=Git.open(gitDir);
			// The first add stages new and modified files. The second, with setUpdate, stages
			// deletions of tracked files. Both are needed for the commit to match the work tree.
			gitObj.add().addFilepattern(".").call();
			gitObj.add().setUpdate(true).addFilepattern(".").call();
			gitObj.commit().setMessage(commitMessage).call();
			// Status is taken after the commit, so it shows only what the commit left behind.
			Status state1=gitObj.status().call();
			for (String akey : state1.getAdded()) 		{ System.out.println("Added: " + akey);  } 
      for (String akey : state1.getUncommittedChanges()) 	{ System.out.println("Uncommitted: " + akey);  } 
      for (String akey : state1.getUntracked()) 			{ System.out.println("Untracked: " + akey); }
      
			 PushCommand pushC = gitObj.push(); 
		   pushC.setPushOptions(Arrays.asList("p"));
		   pushC.setRemote("origin");
		   // Maps the local branch to the same name on origin, for example "main:main".
		   pushC.setRefSpecs(new RefSpec(userBranch + ":" + userBranch));
		   // Without both a user id and a token, no provider is set on the push.
		   if (userId != null && oauth != null)
		   pushC.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userId, oauth));		   
		   pushC.getPushOptions();
		   
		   Iterable<PushResult> srv=pushC.call();
		   for (PushResult pr : srv) {
			   System.out.println("pr:" + pr.getMessages());
			   for (RemoteRefUpdate ru : pr.getRemoteUpdates()) {
				   // Any ref update other than OK or UP_TO_DATE, such as a rejected
				   // non-fast-forward, throws. The catch then wraps the error and rethrows it to
				   // the caller.
				   if (ru.getStatus() != RemoteRefUpdate.Status.OK && ru.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE)
					   throw new IllegalStateException("Push failed: " + ru.getRemoteName() + " " + ru.getStatus());
			   }
		   }
		   gitObj.close();	    
		} catch (Exception ex2) {
			ex2.printStackTrace();
			throw new RuntimeException(ex2);
		}
	}
	
	public static void cloneRepo(String repoUrl, String repoPath) {
		// Both shorter overloads end in the five-argument version, with null meaning no branch or
		// no credentials.
		cloneRepo(repoUrl,repoPath,null,null);
	}
	public static void cloneRepo(String repoUrl, String repoPath,String userId,String oauth) {
		cloneRepo(repoUrl,repoPath,null,userId,oauth);
	}
	public static void cloneRepo(String repoUrl, String repoPath,String userBranch,String userId,String oauth) {
		
		try  {

		    // Sets up console logging and raises the root log level to WARN on every call, which
		    // affects all log4j output in the process.
		    BasicConfigurator.configure();
		    Logger.getRootLogger().setLevel(Level.WARN);

        String userHome = System.getProperty("java.io.tmpdir");
        File localPath = new File(repoPath);
	    
    CloneCommand cmd=null;
    if (userBranch != null) {
    	cmd = Git.cloneRepository().setBranch(userBranch)
	                 .setURI(repoUrl)
	                 .setDirectory(localPath);
    } else cmd = Git.cloneRepository().setURI(repoUrl).setDirectory(localPath);
		// When a branch is given, the clone checks out that branch instead of the remote's
		// default.
		if (userBranch != null) cmd.setBranch(userBranch);
		// Credentials are attached only when both parts are present; otherwise the clone runs
		// without a provider.
		if (userId!=null && oauth!=null)
     cmd.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userId, oauth));
        //clone repository
		
     Git repository = cmd.call();
     if (repository != null) {
       File[] files= localPath.listFiles();
       if (files!=null && files.length>0)
       for (File flTmp:files) {
    	   if ("esxl".equals(flTmp.getName())) {
    		   File flTmpSrc=new File(flTmp.getAbsolutePath()+File.separator+"src");
    		   if (flTmpSrc.exists() && flTmpSrc.isDirectory()) {
    			   break;
    		   }
    	   }
       }
       // Releases the cloned repository's resources once the clone has returned.
       repository.close();
     }
	    
	    
    } catch(Exception ex) {
  	  ex.printStackTrace();
  	  throw new RuntimeException(ex);
    }  
	}

	/**
	 * Fetches and pulls the current branch, then checks out userBranch as a newly created local
	 * branch. The credentials provider is built even when userId or oauth is null.
	 */
	public static void switchBranch(File localPath, String userBranch,String userId,String oauth) {
		try {
			Git repo = Git.open(localPath);
			repo.fetch().setCredentialsProvider(new UsernamePasswordCredentialsProvider(userId, oauth)).call(); 
			  PullCommand cmd=repo.pull();
			  cmd.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userId, oauth));
			  cmd.call();
			  repo.branchList().call();
			  // setCreateBranch(true) makes the checkout fail if a local branch with this name
			  // already exists; that failure is rethrown as a RuntimeException.
			  repo.checkout().setCreateBranch(true).setName(userBranch).call();
	     
	     repo.close(); 
		} catch(Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
  	
	}

	/**
	 * Same fetch-then-pull sequence as switchBranch, without the checkout. Failures are only
	 * printed, not rethrown.
	 */
	public static void pull(File localPath, String userId, String oauth) {
		try {
			Git repo = Git.open(localPath);
			repo.fetch().setCredentialsProvider(new UsernamePasswordCredentialsProvider(userId, oauth)).call(); 
			  PullCommand cmd=repo.pull();
			  cmd.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userId, oauth));
			  cmd.call();
			  repo.branchList().call();
	     
	     repo.close(); 
	} catch(Exception ex) {
		ex.printStackTrace();
	}
  	
	}
}
