/*
 * Crawls a news search site day by day over a date range taken from the command line, saving each
 * article's title and paragraph text under data/yyyyMM/ and writing per-day and total counts to a
 * timestamped file in log/. main calls init to set startDate, endDate and path, creates the
 * folders, then uses getDateTerm and getTargetDay to visit each day and hands each one to
 * scrapDailyNews. scrapDailyNews reads the day's result count, walks the result pages ten links at
 * a time, and fetches each article's popup page. Progress lives in static counters shared across
 * these calls, so init must run before getDateTerm, and the daily counters are reset at the start
 * of each day.
 */
package search;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NewsCrawler {
	/**
	 * Writer for the article file currently being saved; it is static so the page-level catch in
	 * scrapDailyNews can close it.
	 */
	static FileWriter fw_News; 
	static String newsUrl = 
			"http://www.mediagaon.or.kr/jsp/sch/mnews/search.jsp?" +
			"collection=mkind&" +
			"prefixQuery=(<ProviderId:contains:01100501>|<ProviderId:contains:01101001>|"+
			"<ProviderId:contains:01100601>|<ProviderId:contains:01100201>|"+
			"<ProviderId:contains:01100301>|<ProviderId:contains:01100101>|"+
			"<ProviderId:contains:01101101>|<ProviderId:contains:01100401>|"+
			"<ProviderId:contains:01100751>|<ProviderId:contains:01100701>)&" +
			"startDate=";
	static String popupUrl=
			"http://www.mediagaon.or.kr/jsp/sch/common/popup/newsviewpopup.jsp?newsId=";
	static int dailyFileCount = 0;	        		       /* 전송된 뉴스 개수 - 기사마다 다른 파일에 out을 저장함 */
	/**
	 * scrapDailyNews resets this to 0 on days that have news, so each day's files are numbered
	 * from _0.
	 */
	static int dailyFileIndex = 1;			               /* 같은 날짜 전송된 뉴스에 인덱스를 붙여주기 위한 변수*/
	static int dailyNewsNum = 0;				          /* 각 날짜 별 전송 신문기사 총 개수 */
	static int totalFileCount = 0;   					/* 총 전송된 뉴스 기사 수 */
	static int totalNewsNum = 0;                      /* 전송된 뉴스 총 개수 */
	static String newsml = "";						 /* 개별 뉴스의 값을 나타냄 */
	/**
	 * Overwritten for every article with the two-digit day of the month.
	 */
	static String fileTitle = "yyyymmdd";             /* default 파일 제목*/
	/**
	 * Milliseconds; applied only to the search-result requests, while popup fetches use Jsoup's
	 * default timeout.
	 */
	static int timeOut = 30000;						 /* 타임 아웃 시키기 위한 Time */
	static String startDate;						/*시작 날짜 */
	static String endDate;							/*종료 날짜 */
	/**
	 * Prefix for data/ and log/; empty means the working directory, and -d sets it with a trailing
	 * slash.
	 */
	static String path = "";						/*파일 경로 지정*/
	
	public static void main(String[] args){		
		init(args);
		makeFolder("data");
		makeFolder("log");
		
		SimpleDateFormat logFormat = 
				new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
		Calendar cal = new GregorianCalendar(Locale.KOREA);
		String logTime = logFormat.format(cal.getTime());
		String logName = logTime + ".log";		
		
		FileWriter fw_Log = null;
		System.out.println("Program run at " +logTime);
		System.out.println("Program crawl news from " +startDate + " to " + endDate);
		System.out.println("Logged at " +logName);
		
		try {
			// log/ exists here only if makeFolder succeeded above; otherwise this throws and main
			// just prints the trace.
			fw_Log = new FileWriter	(path + "log/" + logName);
			fw_Log.write("start date = "  +   startDate + "\n"); 
	        fw_Log.write("end date = " +   endDate    +  "\n");
	        int term = getDateTerm(); /* 기간 뽑아내는 함수 */
	        // The bound is inclusive, so a term of 0 scrapes exactly the start day.
	        for (int i = 0; i <= term; i++){ 
	           String targetDay = getTargetDay(startDate, i); 
	           System.out.println(targetDay);
	           scrapDailyNews(targetDay, fw_Log);
	        }
	        // The totals are summed across all days in the static counters; days whose count
	        // request failed add nothing.
	        fw_Log.write("Total : " + totalFileCount + " of " + totalNewsNum +" are scraped\n");    
	        
	        fw_Log.close();			
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (fw_Log != null)
					fw_Log.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
	}// end of main
	
	/**
	 * Parses day as yyyy.MM.dd and adds i days, letting Calendar carry over into the next month or
	 * year; a date that cannot be parsed ends the process.
	 */
	private static String getTargetDay(String day, int i) { 
        SimpleDateFormat sdf = 
             new SimpleDateFormat("yyyy.MM.dd"); 
        Calendar calDay = Calendar.getInstance(); 
        try { 
              calDay.setTime(sdf.parse(day)); 
         } catch (ParseException e) { 
                  System.out.println("Invalid pattern");
                  System.exit(-1);
          } 
         calDay.add(Calendar.DATE, i); 
         return sdf.format(calDay.getTime()); 
    } 
	
	/**
	* @param 정제할 문자열 입력
	* @return 정제된 숫자 문자열, 숫자가 없으면 null
	*/
	public static String refinenumber(String exWord) {
		String strResult=null;
		int strLength=exWord.length();
		exWord=exWord.toUpperCase();
		StringBuffer sb = new StringBuffer();
		// Keeps only ASCII digits, so a count text such as "total 1,234" yields "1234";
		// upper-casing does not change which characters are kept.
		for(int idx=0; idx < strLength; idx++) {
			char syllable = exWord.charAt(idx);
			if(syllable >= 0x30 && syllable <= 0x39) {
				sb.append(syllable);
			}
		}
		if (sb.length() > 0){
			strResult = sb.toString();
		}
		return strResult;
	}
	
	/**
	 * Flags -s (start), -e (end) and -d (directory) each take the following argument; the loop
	 * stops one short of the end so a flag always has a value. With at most one argument, every
	 * argument is ignored and the defaults apply.
	 */
	public static void init(String[] args) {
		boolean isValid = true;
		startDate = null;
		endDate = null;
		// With two or more arguments, they are accepted only if a valid -s date or any -d appears;
		// for example, -e alone leads to exit.
		if(args.length > 1) {
			isValid = false;
			for(int i=0; i < args.length - 1 ; i++) {
				if(args[i].equals("-s")){
					String regex = "(19[7-9][0-9]|20[0-9][0-9]).(0[0-9]|1[0-2]).(0[1-9]|[1-2][0-9]|3[0-1])";
					if (Pattern.matches(regex, args[i+1])){
						startDate = args[i+1];
						isValid = true;
					}
				} else if (args[i].equals("-e")) {
					String regex = "(19[7-9][0-9]|20[0-9][0-9]).(0[0-9]|1[0-2]).(0[1-9]|[1-2][0-9]|3[0-1])";
					if (Pattern.matches(regex, args[i+1])){
						endDate = args[i+1];
					}
				} else if (args[i].equals("-d")) {
					path = args[i+1] + "/" ;
					System.out.println("path : "+path);
					isValid = true;
				}
			}
		}
		
		// With no start date, start and end both become yesterday; with a start but no end, the
		// end becomes yesterday.
		if (isValid) {
			if (startDate == null){
				SimpleDateFormat fm1 = new SimpleDateFormat("yyyy.MM.dd");
				Calendar cal = new GregorianCalendar(Locale.KOREA);
				cal.add(Calendar.DATE, -1);
				startDate = fm1.format(cal.getTime());
				endDate = startDate;
			} else if ((startDate != null) && (endDate == null)) {
				SimpleDateFormat fm1 = new SimpleDateFormat("yyyy.MM.dd");
				Calendar cal = new GregorianCalendar(Locale.KOREA);
				cal.add(Calendar.DATE, -1);
				endDate = fm1.format(cal.getTime());
			}
		} else {
			System.out.println("Invalid Parameters");
			System.exit(-1);
		}
	}
	
	
	/**
	 * @param 폴더 이름
	 * 폴더 유무 확인하는 함수
	 */
	public static void makeFolder(String folderName){
		// mkdir creates only the last folder, so "data/yyyyMM/" depends on data having been
		// created earlier by main.
		File folderMaker = new File(path + folderName);
		if(!folderMaker.exists()){
			if (folderMaker.mkdir())
				System.out.println(folderName + " Folder was created");
			else 
				System.out.println("Making " +folderName + " Folder failed");
		}
	}// end of makeFolder()
	
	/**
	 * @param 날짜
	 * @param log write file
	 * 하루 크롤링 하는 함수
	 */
	public static void scrapDailyNews(String day, FileWriter logWriter){
		try {
			// The first request has an empty pageStartNumber and is used only to read the total
			// result count from the first div.resulttxt.
			Document doc = 
					Jsoup.connect(newsUrl + day + "&endDate=" + day + "&pageStartNumber=").timeout(timeOut).get();
			Elements news_ea = doc.select("div.resulttxt");
			Element newsCount = news_ea.get(0);
			System.out.println("newsCount = "+ refinenumber(newsCount.text()));
			
			dailyNewsNum = Integer.valueOf(refinenumber(newsCount.text()));
			// The day's count is added to the total before any article is saved, so the final log
			// compares saved articles against reported ones.
			totalNewsNum += dailyNewsNum;
			dailyFileCount = 0;
			if (dailyNewsNum == 0){
				logWriter.write(day + " : " + dailyFileCount 
									+ " of " 
										+ dailyNewsNum 
											+ "are scraped\n");
				return;
			}else{
				dailyFileIndex = 0;
			}
		} catch (IOException e) {
			try {
				logWriter.write(" --- Failed to get News Information --- \n\n");
				logWriter.write(e.getMessage()+"\n");
				int l = e.getStackTrace().length;
				for (int i = 0; i<l; i++){
					logWriter.write(e.getStackTrace()[i].toString()+"\n");
				}
				logWriter.write("\n ------------------------------------- \n");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return;
		}
		// a page have only 10 news
		int pageNum = (dailyNewsNum - 1)/10 + 1;
		// Each page lists ten results, so 23 results give (23-1)/10+1 = 3 pages fetched at offsets
		// 0, 10 and 20, and 10 results give a single page.
		for (int j = 0; j < pageNum ; j++){
			try {
				Document doc = 
						Jsoup.connect(newsUrl + day + "&endDate=" +day+"&pageStartNumber=" + (j*10)).timeout(timeOut).get();
				Elements news_id = doc.select("a.detail_popup"); 
				for (int i = 0; i < news_id.size() ; i++){
					/* news file name을 설정하기 위한 코드 */
					fileTitle = day.replaceAll("\\.", "");
					String month = fileTitle.substring(0, 6);
					makeFolder	("data/"+month+"/");
					fileTitle = fileTitle.substring(6);
					fw_News = new FileWriter(path + "data/"+ month + "/" +fileTitle +"_"+ dailyFileIndex+".txt");
					BufferedWriter output = new BufferedWriter(fw_News);
					dailyFileIndex++;
					
					// The link's href holds the news id that is appended to popupUrl.
					newsml = news_id.get(i) 	/* a태그 조회 */ 			
							.attr("href");  	/* href 속성 조회 --> href="...." */
					Document doc2 = 
							Jsoup.connect(popupUrl+newsml).get();
					Elements news_title = doc2.select("h3");
					Elements news_body = doc2.select("p");
					// Each h3 is written on its own CRLF-terminated line, and all p texts follow
					// with no separator between them.
					for (Element e2 : news_title)
					output.write(e2.text()+"\r\n");
					for (Element e2 : news_body)
					output.write(e2.text());
					output.close();
					dailyFileCount++;
					// Stops at the reported count even if the last page has more links; the outer
					// page loop still continues.
					if (dailyFileCount == dailyNewsNum) break;
				}
			} catch (IOException e) {
				try {
					logWriter.write(" --- at " + dailyFileCount + " --- \n");
					logWriter.write(e.getMessage()+"\n");
					int l = e.getStackTrace().length;
					for (int i = 0; i<l; i++){
						logWriter.write(e.getStackTrace()[i].toString()+"\n");
					}
					logWriter.write(" --------------------------------- \n");
					if (fw_News != null) fw_News.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		try {
			logWriter.write(day + " : " + dailyFileCount 
					+ " of " 
						+ dailyNewsNum 
							+ " are scraped\n");
			// Only days that reach this point add their saved-file count to the total.
			totalFileCount +=dailyFileCount;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 시작 날짜와 종료 날짜 사이의 일 수를 구한다. 하루만 긁어온다면 term이 0이 된다.
	 * @return 날짜 차이
	 */
	public static int getDateTerm(){
		int term = 0;
		Calendar calStart = new GregorianCalendar(Locale.KOREA); 
		String[] arrStart = startDate.split("\\.");
		// Calendar의 월은 0부터 시작
		calStart.set(Integer.parseInt(arrStart[0]), Integer.parseInt(arrStart[1]) - 1, Integer.parseInt(arrStart[2]));
		Calendar calEnd =new GregorianCalendar(Locale.KOREA); 
		String[] arrEnd = endDate.split("\\.");
		calEnd.set(Integer.parseInt(arrEnd[0]), Integer.parseInt(arrEnd[1]) - 1, Integer.parseInt(arrEnd[2]));
		// Both calendars are built from the current instant and only their dates are changed, so
		// they share a time of day; the difference divided by the milliseconds in a day gives
		// whole days.
		long lStart =calStart.getTimeInMillis(); 
		long lEnd =calEnd.getTimeInMillis();
		// A start after the end ends the process instead of returning a negative term.
		if (lStart > lEnd){
			System.out.println("Invalid Date Setting");
			System.exit(-1);
		}else{
			long lTerm = lEnd - lStart; /* 기간차이 구하기, 그레고리안 타임으로 밀리세컨으 리턴함 */
			lTerm = lTerm/(1000*60*60*24);
			term = (int) lTerm; /* 날짜 차이 */
		}
		return term;
	}
}
