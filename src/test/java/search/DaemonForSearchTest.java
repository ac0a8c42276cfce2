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
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DaemonForSearchTest {
	@TempDir
	Path dir;

	/* 10건: 결과가 한 페이지에 꼭 맞는 경우, 15건: 마지막 페이지가 덜 찬 경우 */
	@ParameterizedTest
	@ValueSource(ints = {10, 15})
	void savesYesterdaysNewsOnceEachPassUntilStopped(int count) throws Exception {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		String yesterday = new SimpleDateFormat("yyyy.MM.dd").format(cal.getTime());
		List<String> articles = new ArrayList<>();
		for (int i = 0; i < count; i++)
			articles.add("20" + i + "\t01100101\t" + yesterday + "\t어제 " + i + "\t첫 문단 " + i + "|둘째 문단");
		Files.write(dir.resolve("articles.txt"), articles);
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
			saved.merge(Files.readString(file.toPath()), 1, Integer::sum);
		assertEquals(count, saved.size(), saved.toString());
		int passes = saved.get("어제 0\r\n첫 문단 0");
		assertTrue(passes >= 2);
		for (int i = 0; i < count; i++)
			assertEquals(passes, saved.get("어제 " + i + "\r\n첫 문단 " + i));
	}
}
