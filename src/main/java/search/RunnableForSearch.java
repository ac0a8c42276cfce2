/*
 * Repeatedly scrapes yesterday's articles from the news search site into data/, one text file per
 * article, sleeping five seconds between passes until the thread is interrupted. Each pass reads
 * the result count, walks pages of ten results, finds each article's date cell and popup id by
 * position, and saves the title lines plus the first paragraph. Failures on a page go to
 * data/error<hash>.txt. Fields such as file_index and page_end carry over from one pass to the
 * next.
 */
package search;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RunnableForSearch
		implements Runnable{
	FileWriter fw = null;
	String news_url =
			"http://www.mediagaon.or.kr/jsp/sch/mnews/search.jsp?" +
			"collection=mkind&" +
			"prefixQuery=(<ProviderId:contains:01100501>|<ProviderId:contains:01101001>|"+
			"<ProviderId:contains:01100601>|<ProviderId:contains:01100201>|"+
			"<ProviderId:contains:01100301>|<ProviderId:contains:01100101>|"+
			"<ProviderId:contains:01101101>|<ProviderId:contains:01100401>|"+
			"<ProviderId:contains:01100751>|<ProviderId:contains:01100701>)&" +
			"startDate=";
	String popup_url=
			"http://www.mediagaon.or.kr/jsp/sch/common/popup/newsviewpopup.jsp?newsId=";
	/**
	 * Position counter used to pick the i-th element when scanning an Elements list.
	 */
	int count = 0;
	int file_count = 0;
	int i;
	/**
	 * Appended to every file name and only ever incremented, so names stay distinct across passes.
	 */
	int file_index=1;
	/**
	 * Result count read from the search page; it bounds both the page loop and the number of files
	 * saved.
	 */
	int page_end=0;
	String newsml="";
	String file_title="20110808";
	SimpleDateFormat fm1 = new SimpleDateFormat("yyyy.MM.dd");
	String end_date;
	String start_date;

	/**
	 * Creates data/ relative to the working directory; the result of mkdir is not checked.
	 */
	RunnableForSearch(){
		File dataFolder = new File("data");
		if(!dataFolder.exists()){
			dataFolder.mkdir();
			System.out.println("Data Folder was created");
		}
	}

	RunnableForSearch(String news_url
			, String popup_url, String file_title){
		this.news_url = news_url;
		this.popup_url= popup_url;
		this.file_title= file_title;
		File dataFolder = new File("data");
		if(!dataFolder.exists()){
			dataFolder.mkdir();
			System.out.println("Data Folder was created");
		}
	}

	@Override
	public void run() {
		// Thread.interrupted clears the flag when it checks it; the loop also ends when sleep is
		// interrupted or an IOException reaches the outer catch.
		while (!Thread.interrupted()){
			try{
				file_count = 0;
				Calendar cal = new GregorianCalendar(Locale.KOREA);
				cal.add(Calendar.DATE, -1);
				end_date = fm1.format(cal.getTime());
				// Adding zero days leaves the date unchanged, so each pass covers a single day:
				// yesterday.
				cal.add(Calendar.DATE, 0);
				start_date = fm1.format(cal.getTime());
				System.out.println("start date = " + start_date);
				System.out.println("end date  = " + end_date);

				Document doc = Jsoup
						.connect(news_url + start_date + "&endDate=" + end_date + "&pageStartNumber=").get();
				Elements news_ea = doc.select("div.resulttxt");
				Elements news_id = doc.select("a.detail_popup");
				Elements news_date = doc.select("a.detail_popup");
				// If several resulttxt elements exist, the last one's number wins.
				for (Element e2 : news_ea){
					System.out.println(refineNumber(e2.text()));
					page_end = Integer.valueOf(refineNumber(e2.text()));
				}
				// Pages of ten results: for example, 23 results give 3 requests, at offsets 0, 10
				// and 20.
				for (int j = 0; j < ((page_end - 1)/10 + 1) ; j++){
					try{
						doc = Jsoup.connect(news_url + start_date + "&endDate=" +end_date+"&pageStartNumber=" + (j*10)).get();
						news_id = doc.select("a.detail_popup"); 
						news_date = doc.select("td.sort");
						for (i = 0; i < news_id.size() ; i++){
							count = 0;
							for (Element e2 : news_date){
								if(count==i){
									// The text before '(' with its dots removed becomes the
									// file-name prefix, directly followed by file_index.
									file_title = e2.text().split("\\(")[0].replace(".", "");
								}
								count++;
							}
							fw =  new FileWriter("data/"+file_title+file_index+".txt");
							BufferedWriter output = new BufferedWriter(fw);
							file_index++;
							count = 0;
							for (Element e2 : news_id){
								if(count==i){
									newsml = e2.attr("href");
								}
								count++;
							}
							Document doc2 = Jsoup.connect(popup_url+newsml).get();
							Elements news_title = doc2.select("h3");
							Elements news_body = doc2.select("p");
							for (Element e2 : news_title)
								output.write(e2.text()+"\r\n");
							// 본문은 첫 번째 p 태그만 저장
							for (Element e2 : news_body){
								output.write(e2.text());
								output.close();
								fw.close();
								break;
							}
							output.close();
							file_count++;
							// Counting continues across pages, so saving stops once the total
							// count is reached.
							if (file_count == page_end) break;
						}
					}catch(Exception e){
						if (fw != null) fw.close();
						fw =  new FileWriter("data/error"+e.hashCode()+".txt");
						fw.write(e.getMessage()+"\n");
						int l = e.getStackTrace().length;
						for (int i = 0; i<l; i++){
							fw.write(e.getStackTrace()[i].toString()+"\n");
						}
						fw.close();
					}
				}
				Thread.sleep(5000);
			} catch (InterruptedException|IOException e){
				// Restores the interrupt flag and returns, which ends the thread and lets
				// DaemonForSearch.stop's join return.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * @param 정제할 문자열 입력
	 * @return 정제된 숫자 문자열, 숫자가 없으면 null
	 */
	private String refineNumber(String exWord) {
		String strResult=null;
		int strLength=exWord.length();
		exWord=exWord.toUpperCase();
		StringBuffer sb = new StringBuffer();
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
}
