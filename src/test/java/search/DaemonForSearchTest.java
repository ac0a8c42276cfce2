/*
 * Starts DaemonForSearch against a child news site holding sixteen of yesterday's articles, lets
 * it run until the data directory holds two files per article, then stops it within ten seconds.
 * The saved files are grouped by content to check that each real article was saved equally often,
 * at least twice, and that nothing else was saved.
 */
package search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonController;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DaemonForSearchTest {
	@TempDir
	Path dir;

	/* 15건 + 팝업이 없는(404) 1건: 첫 페이지 끝의 기사가 실패하고, 마지막 페이지가 덜 찬 경우 */
	@Test
	void savesYesterdaysNewsOnceEachPassUntilStopped() throws Exception {
		int count = 15;
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		String yesterday = new SimpleDateFormat("yyyy.MM.dd").format(cal.getTime());
		List<String> articles = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			if (i == 9)
				articles.add("#\t01100101\t" + yesterday + "\t없는 기사\t없음");
			articles.add("20" + i + "\t01100101\t" + yesterday + "\t어제 " + i + "\t첫 문단 " + i + "|둘째 문단");
		}
		Files.write(dir.resolve("articles.txt"), articles);
		// Files are counted in data under the working directory, so leftovers from earlier runs
		// are deleted first.
		File data = new File("data");
		if (data.exists())
			for (File old : data.listFiles())
				old.delete();
		Process site = NewsSiteStub.start(dir.resolve("articles.txt"));
		DaemonForSearch daemon = new DaemonForSearch();
		try {
			daemon.init(new DaemonContext() {
				public DaemonController getController() {
					return null;
				}

				public String[] getArguments() {
					return new String[0];
				}
			});
			daemon.start();
			long deadline = System.currentTimeMillis() + 60000;
			while (data.list().length < 2 * count && System.currentTimeMillis() < deadline)
				Thread.sleep(100);
			Thread.sleep(1000);
			assertTimeoutPreemptively(Duration.ofSeconds(10), daemon::stop);
			daemon.destroy();
		} finally {
			site.destroy();
		}
		Map<String, Integer> saved = new HashMap<>();
		for (File file : data.listFiles())
			if (!file.getName().startsWith("error") && file.length() > 0)
				saved.merge(Files.readString(file.toPath()), 1, Integer::sum);
		assertEquals(count, saved.size(), saved.toString());
		int passes = saved.get("어제 0\r\n첫 문단 0");
		assertTrue(passes >= 2);
		for (int i = 0; i < count; i++)
			assertEquals(passes, saved.get("어제 " + i + "\r\n첫 문단 " + i));
	}
}
