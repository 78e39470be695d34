/*
 * Stand-in board server (not a real board): the board hosts of bbs.txt can't be reached from
 * here, so this answers MProxy's board requests on this machine. It keeps boards and threads in
 * memory, starts empty, and builds every page from what was posted to it, in the forms that
 * OtherBBS.ExtHeader sends and OtherBBS.ExtContent parses.
 * Run from the project's root: java stubs/BBSServer.java [port]   (port 80 unless given)
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BBSServer{
	//ホスト名の正規表現, 名前, bbstype, 文字コード, DirAdd
	static List<String[]> bbs=new ArrayList<>();
	//"host/bbs" -> 新しい順のスレッド
	static Map<String,List<Topic>> boards=new HashMap<>();

	static class Topic{
		long key;
		String title;
		List<String[]> res=new ArrayList<>();//名前, メール, 日付, ID, 本文
	}

	public static void main(String[] args) throws IOException{
		for(String line:Files.readAllLines(Path.of("src/main/resources/bbs.txt"))){
			if(line.length()==0) break;
			bbs.add(line.split(" "));
		}
		ServerSocket ss=new ServerSocket(args.length>0?Integer.parseInt(args[0]):80);
		System.out.println("BBSServer port "+ss.getLocalPort());
		while(true){
			Socket s=ss.accept();
			new Thread(()->serve(s)).start();
		}
	}

	static void serve(Socket s){
		try(s){
			InputStream in=new BufferedInputStream(s.getInputStream());
			ByteArrayOutputStream head=new ByteArrayOutputStream();
			while(!head.toString("ISO-8859-1").endsWith("\r\n\r\n")){
				int c=in.read();
				if(c<0) return;
				head.write(c);
			}
			String[] lines=head.toString("ISO-8859-1").split("\r\n");
			String host="";
			int len=0;
			for(String h:lines){
				if(h.toLowerCase().startsWith("host:")) host=h.substring(5).trim().split(":")[0].replaceAll("_","");
				if(h.toLowerCase().startsWith("content-length:")) len=Integer.parseInt(h.substring(15).trim());
			}
			byte[] body=in.readNBytes(len);
			String[] board=null;
			for(String[] b:bbs){
				if(host.matches(b[0])){
					board=b;
					break;
				}
			}
			String[] req=lines[0].split(" ");
			String ans=null;
			int type=board==null?0:Integer.parseInt(board[2]);
			if(type!=0) synchronized(boards){
				ans=answer(type,host,req[0],req[1],new String(body,"ISO-8859-1"),board[3],s.getInetAddress().toString());
			}
			byte[] b=ans==null?"not found".getBytes():ans.getBytes(board[3]);
			s.getOutputStream().write(("HTTP/1.0 "+(ans==null?"404 Not Found":"200 OK")+"\r\nContent-Type: text/html\r\n"
				+"Content-Length: "+b.length+"\r\n\r\n").getBytes("ISO-8859-1"));
			s.getOutputStream().write(b);
		}catch(IOException e){
			System.err.println("BBSServer: "+e);
		}
	}

	static String answer(int type,String host,String method,String target,String body,String enc,String from) throws IOException{
		String[] pq=target.split("\\?",2);
		String[] dir=pq[0].split("/");
		Map<String,String> q=form(pq.length>1?pq[1]:"",enc);
		if(method.equals("POST")&&pq[0].matches("/cgi-bin/bbs\\.cgi|(/[^/]+)?/bbs/write\\.cgi")) return post(host,form(body,enc),from);
		if(!method.equals("GET")) return null;
		if(pq[0].endsWith("/subject.txt")) return subject(type,boards.get(host+"/"+dir[dir.length-2]));
		if(pq[0].equals("/cgi-bin/read.cgi")||pq[0].equals("/bbs/read.pl")) return read(type,host,q.get("bbs"),q.get("key"),q.getOrDefault(type==1?"st":"start","1"));
		if(pq[0].startsWith("/bbs/read.cgi/")&&dir.length==7) return read(type,host,dir[4],dir[5],dir[6].replaceAll("\\D.*",""));
		return null;
	}

	//フォームをエンコードどおりに解く。名前は小文字で持つ
	static Map<String,String> form(String s,String enc) throws IOException{
		Map<String,String> m=new HashMap<>();
		for(String p:s.split("&")){
			String[] kv=p.split("=",2);
			if(kv[0].length()>0) m.put(kv[0].toLowerCase(),kv.length>1?URLDecoder.decode(kv[1],enc):"");
		}
		return m;
	}

	static Topic topic(List<Topic> list,String key){
		if(list==null||key==null) return null;
		for(Topic t:list) if((t.key+"").equals(key.replaceAll("_1$",""))) return t;
		return null;
	}

	static String subject(int type,List<Topic> list){
		StringBuilder sb=new StringBuilder();
		if(list!=null) for(Topic t:list){
			sb.append(type==1?t.key+"_1<>"+t.title+"<>"+t.res.size():t.key+".cgi,"+t.title+"("+t.res.size()+")").append("\n");
		}
		//タイプ3,4は先頭行が最後にもう一度付く
		if((type==3||type==4)&&sb.length()>0) sb.append(sb.substring(0,sb.indexOf("\n")+1));
		return sb.toString();
	}

	static String read(int type,String host,String bbs,String key,String st){
		Topic t=topic(boards.get(host+"/"+bbs),key);
		if(t==null) return null;
		StringBuilder sb=new StringBuilder("<html><head><title>"+t.title+"</title></head><body><dl>\n");
		for(int n=Math.max(1,Integer.parseInt(st));n<=t.res.size();n++){
			String[] r=t.res.get(n-1);
			String name=type==1?"<B>"+r[0]+"</B>":"<b>"+r[0]+"</b>";
			if(r[1].length()>0) name="<a href=\"mailto:"+r[1]+"\">"+name+"</a>";
			if(type==1){
				sb.append("<DT><a name=\""+n+"\">"+n+"</a>　 名前："+name+"　 "+r[2]+" ID:"+r[3]+"<BR><DD>"+r[4]+"<br><br>\n");
			}else{
				sb.append("<dt>"+(type==4?"<a name=\""+n+"\">"+n+"</a>":n)+" 名前："+name
					+" 投稿日："+r[2]+" <font size=1>[ "+r[3]+" ]</font><br><dd> "+r[4]+" <br><br>\n");
			}
		}
		return sb.append(type==1?"</dl><form></form></body></html>":"</dl><table></table></body></html>").toString();
	}

	static String post(String host,Map<String,String> f,String from){
		String bbs=f.get("bbs"),msg=f.getOrDefault("message","");
		if(bbs==null||msg.isBlank()) return page("ERROR","bbs and MESSAGE are needed");
		List<Topic> list=boards.computeIfAbsent(host+"/"+bbs,k->new ArrayList<>());
		String key=f.getOrDefault("key","").replaceAll("_1$","");
		Topic t=topic(list,key);
		if(t==null){
			if(key.length()>0||f.getOrDefault("subject","").isBlank()) return page("ERROR","no such thread");
			t=new Topic();
			t.key=System.currentTimeMillis()/1000;
			for(Topic o:list) t.key=Math.max(t.key,o.key+1);
			t.title=esc(f.get("subject"));
		}
		String date=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
		String id=String.format("%08x",(from+date.substring(0,10)).hashCode());
		String name=f.getOrDefault("from",f.getOrDefault("name",""));
		t.res.add(new String[]{esc(name),esc(f.getOrDefault("mail","")),date,id,esc(msg).replaceAll("\r?\n","<br>")});
		list.remove(t);
		list.add(0,t);
		return page("書き込み完了",t.key+" "+t.res.size());
	}

	static String page(String title,String text){
		return "<html><head><title>"+title+"</title></head><body>"+text+"</body></html>";
	}

	static String esc(String s){
		return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
	}
}
