/*
 * Integration tests that run MProxy end to end: start() launches the board server as a separate
 * Java process on port 80 and MProxy.main on a free port, and each test then talks to the proxy
 * over raw sockets the way a browser would. Every request goes through ask, which sends an
 * absolute URL, reads until the proxy closes and checks any Content-Length; post, thread and dat
 * are built on it. The board process keeps what was posted for the whole class run, so tests open
 * fresh threads rather than counting on an empty board. The diff test leaves Live2ch.txt and
 * ABone.txt in the working directory, and stop() removes them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MProxy as main starts it, run in target/ beside MProxy.jar with the board hosts pointed at
 * loopback, where the stand-in board server of stubs/ answers on port 80.
 */
public class MProxyIT {
	/**
	 * The two browser User-Agents sent; the diff test points each of them at a browser directory
	 * through Live2ch.txt and ABone.txt.
	 */
	static final String LIVE2CH="Monazilla/1.00 Live2ch/1.0",ABONE="Monazilla/1.00 (A Bone/1.0)";
	// host, path prefix, bbs: types 1, 2, 3, 4 in bbs.txt
	static final String[][] BOARDS={{"cgi.shitaraba.com","/game/100/","100"},{"hokkaido.machi.to","/hokkaido/","hokkaido"},
		{"jbbs.shitaraba.com","/game/200/","200"},{"www.machi.to","/tohoku/300/","300"}};
	static Process board;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		// Started from the parent directory because the board server reads
		// src/main/resources/bbs.txt by a relative path.
		board=new ProcessBuilder(System.getProperty("java.home")+"/bin/java","stubs/BBSServer.java","80").directory(new File("..")).inheritIO().start();
		// A port the system gives out free is closed again at once, so that MProxy can bind it.
		try(ServerSocket s=new ServerSocket(0)){
			port=s.getLocalPort();
		}
		Thread t=new Thread(()->{
			try{
				MProxy.main(new String[]{""+port});
			}catch(Exception e){
				e.printStackTrace();
			}
		});
		// A daemon thread does not keep the JVM alive, so the test run can end while MProxy.main
		// still serves.
		t.setDaemon(true);
		t.start();
		// Polls the board port and then the proxy port until a connection succeeds; after about 30
		// seconds (301 sleeps of 100 ms) the last connect failure is thrown.
		for(int p:new int[]{80,port}) for(int i=0;;i++){
			try(Socket s=new Socket("127.0.0.1",p)){
				break;
			}catch(Exception e){
				if(i>300) throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stop() {
		board.destroy();
		new File("ABone.txt").delete();
		new File("Live2ch.txt").delete();
	}

	// Sends one request through the proxy and returns all it answers until it closes.
	static byte[] ask(String method,String url,String ua,String head,byte[] body) throws Exception {
		try(Socket s=new Socket("127.0.0.1",port)){
			s.setSoTimeout(20000);
			String host=url.split("/")[2];
			OutputStream o=s.getOutputStream();
			// The request line carries the absolute URL as a proxy receives it, head holds extra
			// header lines that each end in CRLF, and Proxy-Connection is sent so the tests can
			// check that the proxy does not pass it on.
			o.write((method+" "+url+" HTTP/1.1\r\nHost: "+host+"\r\nUser-Agent: "+ua+"\r\nProxy-Connection: Keep-Alive\r\n"+head
				+(body==null?"":"Content-Type: application/x-www-form-urlencoded\r\nContent-Length: "+body.length+"\r\n")+"\r\n").getBytes("MS932"));
			if(body!=null) o.write(body);
			// readAllBytes returns only when the proxy closes; an answer left open fails after the
			// 20 s read timeout.
			byte[] a=s.getInputStream().readAllBytes();
			// An answer that gives its length must hold exactly that much.
			Matcher m=Pattern.compile("\r\nContent-Length: (\\d+)\r\n").matcher(text(a).split("\r\n\r\n")[0]+"\r\n");
			if(m.find()) assertEquals(Integer.parseInt(m.group(1)),body(a).length);
			return a;
		}
	}

	// Reads one request, header and body, as a server gets it.
	static String request(InputStream in) throws Exception {
		// Reads one byte at a time until the blank line, then exactly Content-Length more bytes,
		// so a request with no body never blocks.
		ByteArrayOutputStream req=new ByteArrayOutputStream();
		while(!req.toString().endsWith("\r\n\r\n")) req.write(in.read());
		Matcher m=Pattern.compile("Content-Length: (\\d+)").matcher(req.toString());
		if(m.find()) req.write(in.readNBytes(Integer.parseInt(m.group(1))));
		return req.toString();
	}

	static String text(byte[] b) throws Exception {
		return new String(b,"MS932");
	}

	static byte[] body(byte[] answer) throws Exception {
		// The header is ASCII, so its character index in the MS932 text is also its byte offset in
		// answer.
		int p=text(answer).indexOf("\r\n\r\n")+4;
		return Arrays.copyOfRange(answer,p,answer.length);
	}

	static String post(String[] b,String ua,String key,String title) throws Exception {
		// A key of null opens a new thread titled title; otherwise it replies to that key with an
		// empty subject. The MESSAGE holds a line break (%0A), which the dat lines show as <br>.
		String form="submit=%8F%91%82%AB%8D%9E%82%DE&FROM=%96%BC%81%60&mail=sage&MESSAGE=%96%7B%95%B6%81%60%0A2&bbs="+b[2]
			+(key==null?"":"&key="+key)+"&time=1&subject="+title;
		return text(ask("POST","http://"+b[0]+b[1]+"bbs.cgi",ua,"",form.getBytes("MS932")));
	}

	// Opens a thread of n responses and returns its key, read from the board list.
	static String thread(String[] b,String title,int n) throws Exception {
		post(b,LIVE2CH,null,title);
		// The newest thread comes first in the list, as boardListComesIn2chForm requires, so
		// find() gets this thread even when an older one has the same title.
		Matcher m=Pattern.compile("(\\d+)\\.dat<>"+title).matcher(text(body(ask("GET","http://"+b[0]+b[1]+"subject.txt",LIVE2CH,"",null))));
		assertTrue(m.find());
		// The opening post counts as one response, so n=3 adds two replies.
		for(int i=1;i<n;i++) post(b,LIVE2CH,m.group(1),"");
		return m.group(1);
	}

	static String dat(String[] b,String key,String ua,String head) throws Exception {
		byte[] a=ask("GET","http://"+b[0]+b[1]+"dat/"+key+".dat",ua,head,null);
		assertTrue(text(a).contains("Content-Length: "));
		return text(body(a));
	}

	@Test
	public void relaysOrdinaryGetAndPost() throws Exception {
		// A Vector, because the server thread adds to it while the test thread reads it.
		List<String> seen=new Vector<>();
		try(ServerSocket server=new ServerSocket(0)){
			new Thread(()->{
				try{
					for(int i=0;i<3;i++) try(Socket s=server.accept()){
						seen.add(request(s.getInputStream()));
						// On the /first connection the server reads one more request before it
						// answers, so seen ends as GET, POST, /first and /second.
						if(seen.get(seen.size()-1).startsWith("GET /first")) seen.add(request(s.getInputStream()));
						s.getOutputStream().write("HTTP/1.1 200 OK\r\nConnection: keep-alive\r\nContent-Length: 5\r\n\r\nhello".getBytes());
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}).start();
			String url="http://localhost:"+server.getLocalPort()+"/page?q=1";
			String get=text(ask("GET",url,"curl/8","",null));
			String post=text(ask("POST",url,"curl/8","","a=b".getBytes()));
			for(String answer:new String[]{get,post}){
				// The upstream answer says keep-alive, but the proxy must answer with Connection:
				// close and drop keep-alive.
				assertTrue(answer.startsWith("HTTP/1.1 200 OK\r\nConnection: close\r\n"));
				assertFalse(answer.contains("keep-alive"));
				assertTrue(answer.endsWith("\r\n\r\nhello"));
			}
			assertTrue(seen.get(0).startsWith("GET /page?q=1 HTTP/1.1\r\n"));
			assertTrue(seen.get(1).startsWith("POST /page?q=1 HTTP/1.1\r\n"));
			assertTrue(seen.get(1).endsWith("\r\n\r\na=b"));
			for(String s:seen) assertFalse(s.contains("Proxy-Connection"));
			// A second request on the same connection goes on as sent.
			try(Socket s=new Socket("127.0.0.1",port)){
				s.setSoTimeout(20000);
				// The loop waits until the server has recorded /first before /second is written,
				// so /second goes out on the connection that is already open.
				for(String p:new String[]{"first","second"}){
					s.getOutputStream().write(("GET http://localhost:"+server.getLocalPort()+"/"+p+" HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes());
					while(seen.size()<3) Thread.sleep(50);
				}
				assertTrue(text(s.getInputStream().readAllBytes()).endsWith("hello"));
			}
			assertTrue(seen.get(3).startsWith("GET /second HTTP/1.1\r\n"));
		}
		// A connection from another address is closed at once.
		try(Socket s=new Socket("127.0.0.2",port)){
			s.setSoTimeout(20000);
			assertEquals(-1,s.getInputStream().read());
		}
	}

	@Test
	public void postReachesEachBoardType() throws Exception {
		for(String[] b:BOARDS){
			String key=thread(b,"post",1);
			String done=post(b,LIVE2CH,key,"");
			assertTrue(done.contains("<title>書きこみました。</title>")&&done.endsWith("</html>"));
			// A raw ASCII form with no submit or subject; the completion page of the board must
			// come back, decoded as MS932 for machi hosts and as EUC-JP for the others.
			byte[] page=body(ask("POST","http://"+b[0]+b[1]+"bbs.cgi",ABONE,"",("FROM=a&mail=&MESSAGE=b&bbs="+b[2]+"&key="+key+"&time=1").getBytes()));
			assertTrue(new String(page,b[0].contains("machi")?"MS932":"EUC-JP").contains("書き込み完了"));
			// One thread post and two replies give the count 3; only the cgi host puts a space
			// before it.
			assertTrue(text(body(ask("GET","http://"+b[0]+b[1]+"subject.txt",LIVE2CH,"",null))).contains(key+".dat<>post"+(b[0].startsWith("cgi")?" (3)":"(3)")));
		}
	}

	@Test
	public void boardListComesIn2chForm() throws Exception {
		// Board types 1 and 3.
		for(String[] b:new String[][]{BOARDS[0],BOARDS[2]}){
			String one=thread(b,"one",1),two=thread(b,"two",2);
			String sep=b[0].startsWith("cgi")?" ":"";
			byte[] a=ask("GET","http://"+b[0]+b[1]+"subject.txt",ABONE,"",null);
			assertTrue(text(a).contains("Content-Length: "));
			assertTrue(text(body(a)).startsWith(two+".dat<>two"+sep+"(2)\n"+one+".dat<>one"+sep+"(1)\n"));
			// Split with limit -1 keeps trailing pieces, so the piece count minus one is how often
			// two's key appears; it must appear exactly once.
			assertEquals(1,text(body(a)).split(two+".dat",-1).length-1);
		}
		// A board answer whose first piece holds no line end.
		try(ServerSocket server=new ServerSocket(0)){
			new Thread(()->{
				try(Socket s=server.accept()){
					request(s.getInputStream());
					// The body is 2 bytes now and 26 bytes after 300 ms ("34.cgi,t(1)\n" is 12 and
					// "1234.cgi,t(1)\n" is 14), 28 in all; the proxy must join "12" with "34" into
					// one line and give that line once.
					s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 28\r\n\r\n12".getBytes());
					Thread.sleep(300);
					s.getOutputStream().write("34.cgi,t(1)\n1234.cgi,t(1)\n".getBytes());
				}catch(Exception e){
					e.printStackTrace();
				}
			}).start();
			assertEquals("1234.dat<>t(1)\n",text(body(ask("GET","http://jbbs.shitaraba.com:"+server.getLocalPort()+"/game/200/subject.txt",ABONE,"",null))));
		}
	}

	@Test
	public void threadComesAsDatLines() throws Exception {
		// Board types 1 and 2.
		for(String[] b:new String[][]{BOARDS[0],BOARDS[1]}){
			String key=thread(b,"title",2);
			String[] lines=dat(b,key,LIVE2CH,"").split("\n",-1);
			// Two responses give two lines and an empty piece after the last \n.
			assertEquals(3,lines.length);
			// The ID is written as ID:xxxxxxxx on one board type and as (xxxxxxxx) on the other,
			// so the pattern accepts either form.
			assertTrue(lines[0],lines[0].matches("名～<>sage<>\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d (ID:|\\()[0-9a-f]{8}\\)?<> 本文～<br>2 <>title"));
			assertTrue(lines[1].endsWith("<> 本文～<br>2 <>"));
		}
	}

	@Test
	public void diffFetchStartsAfterWhatTheBrowserHolds() throws Exception {
		String[] jbbs=BOARDS[2],machi=BOARDS[3];
		String k3=thread(jbbs,"diff",3),k4=thread(machi,"diff",3),other=thread(machi,"none",3);
		String dir=new File("browser").getAbsolutePath();
		Files.writeString(new File("Live2ch.txt").toPath(),dir+"\n");
		Files.writeString(new File("ABone.txt").toPath(),dir+"\n");
		File idx=new File(dir+"\\log\\jbbs.shitaraba.com_game\\200\\"+k3+".idx"),list=new File(dir+"\\conf\\OtherBBS\\GetResList.txt");
		idx.deleteOnExit();
		list.deleteOnExit();
		// The fourth tab-separated field of the idx is 1 and the GetResList.txt entry ends in =2,
		// so the answers must start after response 1 for k3 and after response 2 for k4.
		Files.writeString(idx.toPath(),"a\tb\tc\t1\n");
		Files.writeString(list.toPath(),"http://www.machi.to/tohoku/300/dat/"+k4+".dat=2\tx\n");
		String range="Range: bytes=100-\r\n";
		String l3=dat(jbbs,k3,LIVE2CH,range),l4=dat(machi,k4,ABONE,range),none=dat(machi,other,ABONE,range);
		assertTrue(l3,l3.matches("\n(名～<>sage<>[^<]+<> 本文～<br>2 <>\n){2}"));
		assertTrue(l4,l4.matches(">\n名～<>sage<>[^<]+<> 本文～<br>2 <>\n"));
		// other has no entry in GetResList.txt and must come back as ">", a line " <><><> <>",
		// then two response lines.
		assertTrue(none,none.matches(">\n <><><> <>\n(名～<>sage<>[^<]+<> 本文～<br>2 <>\n){2}"));
	}

	@Test
	public void headIsAnsweredByTheProxy() throws Exception {
		String[] b=BOARDS[1];
		// The board has no thread 1, so it would answer 404.
		assertEquals("HTTP/1.0 200 OK\r\nConnection: close\r\n\r\n",text(ask("HEAD","http://"+b[0]+b[1]+"dat/1.dat",LIVE2CH,"",null)));
	}
}
