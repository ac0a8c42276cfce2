/*
 * Runs stubs/NewsSite.java as a child process on a free port and makes it this JVM's HTTP proxy.
 */
package search;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;

/* stubs/NewsSite.java 를 자식 프로세스로 띄우고 JVM의 proxy 설정을 그쪽으로 돌림 */
class NewsSiteStub {
	static Process start(Path articles) throws Exception {
		int port;
		// Port 0 yields a free port, which is released so the child can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Process site = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				Path.of(System.getProperty("basedir"), "stubs", "NewsSite.java").toString(),
				String.valueOf(port), articles.toString()).redirectErrorStream(true).start();
		// Blocks until the child prints its startup line, so requests begin only after it listens.
		System.out.println(new BufferedReader(new InputStreamReader(site.getInputStream())).readLine());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return site;
	}
}
