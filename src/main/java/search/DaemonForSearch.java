/*
 * Runs the news-scraping task under the commons-daemon lifecycle: init wraps a RunnableForSearch
 * in a thread, start launches it, and stop interrupts it and waits for it to finish. init must run
 * before start or stop, because both use the thread it creates.
 */
package search;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;

public class DaemonForSearch 
		implements Daemon{
	
	/**
	 * Holds the name of the last lifecycle step called; stop does not change it.
	 */
	private String status = "";
	private Runnable searchTask;
	private Thread singleThread;
	
	 public void destroy() {
		status = "destroy"; 
		System.out.println("destroied");
	}

	public void init(DaemonContext context) 
				throws DaemonInitException, Exception {
		//create a new single thread with no arguments
		status = "init";
		String[] args = context.getArguments();
		if (args.length == 0) {
			searchTask = new RunnableForSearch();
		} else {
			searchTask = new RunnableForSearch();
		}
		
		singleThread = new Thread(searchTask);
	    System.out.println("Init Completed");

	}

	public void start() 
			throws Exception {
		status = "start";
		System.out.println("starting...");
		singleThread.start();
		System.out.println("started");
	}

	public void stop() throws Exception{
		singleThread.interrupt();
		singleThread.join();
		System.out.println("stopped");
	}

}
