/*
 * Runs NewsCrawler.main over four days against a child news site, then checks the files under
 * data/yyyyMM and the single log file. It also checks number parsing and the date range that init
 * sets in NewsCrawler's static fields.
 */
package search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NewsCrawlerTest {
	@TempDir
	Path dir;

	@Test
	void crawlsEachDayOfTheRangeIntoFilesAndLog() throws Exception {
		List<String> articles = new ArrayList<>();
		for (int i = 0; i < 12; i++)
			articles.add("10" + i + "\t01100501\t2024.01.01\t제목 " + i + "\t본문 " + i + "|둘째 " + i);
		// Another provider's article on the first day; the expected files and the totals leave it
		// out.
		articles.add("900\t09999999\t2024.01.01\t다른 매체\t저장되면 안 됨");
		articles.add("300\t01100201\t2024.01.03\t셋째 날\t눈");
		/* 첫 페이지 끝의 한 건은 팝업이 없음(404), 마지막 페이지는 덜 참 */
		for (int i = 0; i < 11; i++)
			articles.add((i == 9 ? "#" : "40" + i) + "\t01100501\t2024.01.04\t넷째 " + i + "\t비");
		Files.write(dir.resolve("articles.txt"), articles);
		Process site = NewsSiteStub.start(dir.resolve("articles.txt"));
		try {
			NewsCrawler.main(new String[] {"-s", "2024.01.01", "-e", "2024.01.04", "-d", dir.toString()});
		} finally {
			site.destroy();
		}
		Set<String> expected = new TreeSet<>();
		for (int i = 0; i < 12; i++)
			expected.add("01_" + i + ".txt");
		expected.add("03_0.txt");
		for (int i = 0; i < 11; i++)
			expected.add("04_" + i + ".txt");
		// Files are named by day of month and result index; the fourth day expects eleven names,
		// 04_0 to 04_10, while its log line reports 10 of 11 scraped.
		assertEquals(expected, new TreeSet<>(List.of(dir.resolve("data/202401").toFile().list())));
		assertEquals("제목 0\r\n본문 0둘째 0", Files.readString(dir.resolve("data/202401/01_0.txt")));
		File[] logs = dir.resolve("log").toFile().listFiles();
		assertEquals(1, logs.length);
		String log = Files.readString(logs[0].toPath());
		assertTrue(log.contains("2024.01.01 : 12 of 12 are scraped\n"), log);
		assertTrue(log.contains("2024.01.02 : 0 of 0are scraped\n"), log);
		assertTrue(log.contains("2024.01.03 : 1 of 1 are scraped\n"), log);
		assertTrue(log.contains("2024.01.04 : 10 of 11 are scraped\n"), log);
		// Totals add up the days: 12 + 0 + 1 + 11 = 24 found, and 12 + 0 + 1 + 10 = 23 scraped.
		assertTrue(log.contains("Total : 23 of 24 are scraped\n"), log);
	}

	@Test
	void refinesNumbersAndSetsTheDateRange() {
		assertEquals("1234", NewsCrawler.refinenumber("검색결과 총 1,234건"));
		assertNull(NewsCrawler.refinenumber("결과 없음"));

		NewsCrawler.init(new String[] {"-s", "2024.01.30", "-e", "2024.02.02"});
		// From 2024.01.30 to 2024.02.02 is three days across the month end.
		assertEquals(3, NewsCrawler.getDateTerm());

		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		String yesterday = format.format(cal.getTime());
		cal.add(Calendar.DATE, -2);
		// Starts three days back with no -e, so the end date falls back to yesterday, two days
		// later.
		NewsCrawler.init(new String[] {"-s", format.format(cal.getTime())});
		assertEquals(yesterday, NewsCrawler.endDate);
		assertEquals(2, NewsCrawler.getDateTerm());
	}
}
