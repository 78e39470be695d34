/*
 * Lets a proxy serve boards of other formats to clients that expect subject.txt and .dat files.
 * checkBBS runs first: it looks up the host in bbs.txt inside MProxy.jar, sets the board type,
 * charset and task, and picks a user-agent helper. ExtHeader then rewrites the outgoing request
 * line and headers or, on the reply side, opens a temporary file. ExtContent rewrites posted form
 * bodies and converts reply bodies into dat lines in that file. The file is sent with a fresh
 * Content-Length only once the end of the reply is seen, so the fields set by each step carry
 * state across these calls.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

class OtherBBS{
	/**
	 * Zero means the host is not handled here; nonzero values come from the third column of the
	 * matching bbs.txt line and select the URL, form and HTML layout used below.
	 */
	int bbstype=0;//BBSの種類
	int worktype=0;//処理の種類、subject.txt=1,.dat=2,レス足し=3,書き込み=4
	String BBSTitle=null;
	/**
	 * Starts as the number of responses the client already holds for a Range request and is
	 * counted up as each converted response is written; the next fetch starts at ResCnt+1.
	 */
	int ResCnt=0;
	String bbsenc = "";
	int DirAdd=0;
	ExString exs = null;
	String UA="";
	UAgent ua=null;
	/**
	 * Converted output is collected in this file so that the reply's Content-Length can be set to
	 * datasize before any body byte is sent.
	 */
	File tmpfile=null;
	FileOutputStream FileBuf=null;
	URL orgurl=null;//元のURLを保管しとく
	long datasize = 0;

	/**
	 * Each bbs.txt line is split on single spaces: column 0 is a regex matched against the host,
	 * column 2 the board type, 3 the charset name and 4 the value passed to ResNo. A missing jar
	 * or entry leaves an empty reader, so no line matches.
	 */
	void checkBBS(CommData data,String[] hdd){
		BufferedReader r=new BufferedReader(new StringReader(""));
		JarFile jar=null;
		try{
			jar = new JarFile("MProxy.jar");
			ZipEntry ze = jar.getJarEntry("bbs.txt");
			if(ze!=null) r=new BufferedReader(new InputStreamReader(jar.getInputStream(ze)));
		}catch(IOException e){}


		// Keeps the URL as received; ResNo and the log line use it rather than the rewritten one.
		orgurl=data.url;
		String host=data.url.getHost();
		String path=data.url.getPath();
		String query=data.url.getQuery();
		String line;
		String[] list;
		// Underscores are removed from the host both for matching and in the URL actually
		// contacted, e.g. a_b.example becomes ab.example.
		host=host.replaceAll("_", "");
		String urlstr="http://"+host+(data.url.getPort()==-1?"":":"+data.url.getPort())+path+(query==null?"":"?"+query);
		try{
			data.url = new URL(urlstr);
		}catch(IOException e){}
		try{
			//空行か最初に一致した行で終了
			while ((line = r.readLine()) != null && line.length() != 0){
				list=line.split(" ");
				if(!host.matches(list[0]))continue;
				// A matched line with type 0 still ends the search but leaves the request to the
				// normal proxy path.
				bbstype= Integer.parseInt(list[2]);
				if(bbstype!=0){
					data.other = true;
					bbsenc = list[3];
					DirAdd=Integer.parseInt(list[4]);
				}
				break;
			}
			r.close();
			if(jar!=null) jar.close();
		}catch(IOException e){}

		if(!data.other) return;

		//subject.txt 1
		//.dat 2
		//レス数あわせ(.dat) 3
		//書き込み  4
		worktype=(path.endsWith("subject.txt")==true?1:(path.endsWith(".dat")==true?2:(path.endsWith(".cgi")==true? 4:0)));

		// Every header except the last entry of hdd is scanned; a Range header turns a .dat fetch
		// into an append fetch.
		for(int i=0;i<hdd.length-1;i++){
			//UA転写
			if(hdd[i].startsWith("User-Agent: ")){
				UA=((hdd[i].split(" ", 3))[2]);
			}
			//レス数合わせ
			if((hdd[i].startsWith("Range:"))&&worktype==2)
				worktype=3;
		}
		if(UA.indexOf("A Bone")>=0) ua=new ABone();
		else if(UA.indexOf("Live2ch")>=0) ua=new Live2ch();
		else ua=new UAgent();
		if(worktype==3){
			// For an append fetch the helper derives, from the original URL, how many responses
			// the client already has.
			ResCnt = (ua.ResNo(orgurl,DirAdd));
			
		}

		System.out.println("リクエスト:"+orgurl.getPath());
	}
	void ExtHeader(Comm comm,int mode,CommData data,String[] hdd){
		if(mode==data.CS_CS){//送信時
			if(data.Method.equals("HEAD")){
				// HEAD is answered locally with an empty 200 and the server side is aborted.
				data.print(data.CS_SC,"HTTP/1.0 200 OK\r\nConnection: close\r\n\r\n");
				data.Abort("S->P");
			}else if(data.Method.equals("GET")){
				if(worktype==1){
					String Sg="";
					// The loop starts at 0, so this new request line is sent too; Range,
					// Accept-Encoding and Connection are dropped so the board sends the whole
					// uncompressed text the converter parses.
					hdd[0]="GET "+data.url.getPath()+" HTTP/1.0";
					for(int h=0;h<hdd.length-1;h++){
						if(hdd[h].startsWith("Range:") || hdd[h].startsWith("Accept-Encoding:") || hdd[h].startsWith("Connection: "))continue;//Rangeなどはスキップ
						if(hdd[h].startsWith("Host:"))hdd[h]="Host: "+data.url.getHost();
						Sg+=hdd[h]+"\r\n";
					}
					data.print(mode,Sg);
				}else{
					// The path splits with an empty first element, e.g. /x/y/dat/123.dat gives bbs
					// y and key 123, and type 1 adds _1 to the key. With ResCnt 10 an append fetch
					// asks to start at 11; types 3 and 4 always send ResCnt+1 followed by n-,
					// which is 1n- when ResCnt is 0.
					String[] path=data.url.getPath().split("/");
					if(bbstype==1){
						hdd[0]="GET /cgi-bin/read.cgi?bbs="+path[2]+"&key="+path[4].substring(0,path[4].length()-4)+"_1"+
							(worktype==2?"":"&st="+(ResCnt+1)+"&notfirst=true")+" HTTP/1.0";
					}else if(bbstype==2){
						hdd[0]="GET /bbs/read.pl?BBS="+path[1]+"&KEY="+path[3].substring(0,path[3].length()-4)+
							(worktype==2?"":"&START="+(ResCnt+1)+"&NOFIRST=TRUE")+" HTTP/1.0";
					}else if(bbstype==3 || bbstype==4){
						hdd[0]="GET /bbs/read.cgi/"+path[1]+"/"+path[2]+"/"+path[4].substring(0,path[4].length()-4)+"/"+(ResCnt+1)+"n-"+" HTTP/1.0";
					}
					String Sg="";
					for(int h=0;h<hdd.length-1;h++){
						if(hdd[h].startsWith("Range:") || hdd[h].startsWith("Accept-Encoding: ") || hdd[h].startsWith("Connection: "))continue;//Rangeなどはスキップ
						if(hdd[h].startsWith("Host: "))hdd[h]="Host: "+data.url.getHost();
						Sg+=hdd[h]+"\r\n";
					}
					data.print(mode,Sg);
				}
			}else if(data.Method.equals("POST")){
			}

		}else{//受信時
			if(worktype==4){
				// Live2ch gets the proxy's own page, so the board's Content-Length is dropped (StdHeader skips Connection:).
				for(int i=1;i<hdd.length-1;i++) if(UA.startsWith("Live2ch")&&hdd[i].startsWith("Content-Length:")) hdd[i]="Connection: close";
				comm.StdHeader(mode, hdd);
			}else{
				// Reply headers are not forwarded here; ExtContent sends them once the body is
				// converted and its size is known.
				if(worktype==1){
					try{
						tmpfile=new File(data.TName + "_subject.txt");
						FileBuf=new FileOutputStream(tmpfile);
					}catch(IOException e){}
					datasize = 0;
				}else{
					try{
						tmpfile=new File(data.TName + "_tmp.dat");
						FileBuf=new FileOutputStream(tmpfile);
					}catch(IOException e){}
					datasize = 0;
					// An append reply starts with the helper's check bytes, counted in datasize so
					// that Content-Length stays exact.
					if(worktype==3){
						byte[] b=ua.AppCheckByte();
						try{
							FileBuf.write(b,0,b.length);
						}catch(IOException e1){}
						datasize += b.length;
					}
				}
			}
		}
	}

	/**
	 * On the send side, rebuilds a posted form body for the board and sends it under its own
	 * request line. On the receive side, converts the board's reply chunk by chunk; cont holds
	 * unconsumed bytes between calls and finish marks the last chunk.
	 */
	void ExtContent(Comm comm,int mode,CommData data,ByteArrayOutputStream cont, String[] hdd,boolean finish){
		if(mode==data.CS_CS){//送信時
			if(bbstype==1)
				try{
					data.url = new URL("http://cgi.shitaraba.com/cgi-bin/bbs.cgi");
				}catch(MalformedURLException e){System.err.print("したらば書込鯖エラー"); data.abort = true;}
			// Fields are split on '=' keeping empty parts, so an empty value gives an empty d[1];
			// sid is dropped.
			String[] pt = (new String(cont.toByteArray())).split("&");
			String btrid="";
			String hotcon="";
			String Sg="";
			exs=new ExString();
			for(int i=0;i<pt.length;i++){
				String[] d=pt[i].split("=",-1);
				if(d[0].equals("sid"))continue;
				// submit for types 2 to 4 and FROM for type 1 assign rather than append, so they
				// discard fields gathered earlier and start the new body. Other fields are
				// appended after '&'; for types 2 to 4 names are upper-cased, FROM becomes NAME
				// and mail becomes MAIL.
				if(d[0].equals("submit")){
					if(bbstype!=1) hotcon=d[0]+"="+exs.UrlEncode("書き込む", bbsenc);
				}
				else if(d[0].equals("FROM")){
					if(bbstype==1) hotcon=d[0]+"="+exs.UrlEncConvert(d[1], bbsenc);
					else hotcon+="&NAME="+exs.UrlEncConvert(d[1], bbsenc);
				}
				else if(d[0].equals("mail")){
					if(bbstype==1) hotcon+="&"+d[0]+"="+exs.UrlEncConvert(d[1], bbsenc);
					else hotcon+="&MAIL="+exs.UrlEncConvert(d[1], bbsenc);
				}
				else if(d[0].equals("MESSAGE")) hotcon+="&"+d[0]+"="+exs.UrlEncConvert(d[1], bbsenc);
				else if(d[0].equals("time")){
					if(bbstype!=1)hotcon+="&"+d[0].toUpperCase()+"="+d[1].trim();
				}
				else if(d[0].equals("key")){
					// Type 1 keys get the same _1 suffix as in the read request.
					if(bbstype==1)hotcon+="&"+d[0]+"="+d[1].trim()+"_1";
					else hotcon+="&"+d[0].toUpperCase()+"="+d[1].trim();
				}
				else{
					// The bbs value is kept for the type 4 Referer.
					if(d[0].equals("bbs"))btrid=d[1].trim();
					if(bbstype==1)hotcon+="&"+d[0]+"="+d[1].trim();
					else hotcon+="&"+d[0].toUpperCase()+"="+d[1].trim();
				}
			}
			String[] path=data.url.getPath().split("/");
			if(bbstype==4) hotcon+="&DIR="+path[1]+"&TB=";
			// This is a character count of the body; it equals the byte count only while every
			// character is single-byte.
			String hotLen=""+hotcon.length();


			if(bbstype==1)
				Sg="POST /cgi-bin/bbs.cgi HTTP/1.0\r\n";
			else if(bbstype==2)
				Sg="POST /bbs/write.cgi HTTP/1.0\r\n";
			else if(bbstype==3)
				Sg="POST /"+path[1]+"/bbs/write.cgi HTTP/1.0\r\n";
			else if(bbstype==4)
				Sg="POST /bbs/write.cgi HTTP/1.0\r\n";
			// Starts at 1 because Sg already holds the new POST line; Cookie is not passed to the
			// board.
			for(int h=1;h<hdd.length-1;h++){
				if(hdd[h].startsWith("Range:") || hdd[h].startsWith("Cookie:"))continue;//RangeとCookieはスキップ
				if(hdd[h].startsWith("Host:"))hdd[h]="Host: "+data.url.getHost();
				if(hdd[h].startsWith("Content-Length:"))hdd[h]="Content-Length: "+hotLen;
				if(bbstype==4 && hdd[h].startsWith("Referer:"))
					hdd[h]="Referer: http://"+data.url.getHost()+"/"+path[1]+"/"+btrid+"/";
					// These two checks apply to every header, not only to a Referer.
					if(bbstype==4 && hdd[h].startsWith("Accept-Encoding:")) continue;
					if(bbstype==4 && hdd[h].startsWith("Accept-charset:")) continue;
				Sg+=hdd[h]+"\r\n";
			}
			data.print(mode,Sg);
			data.print(mode,hotcon);
			// The rewritten request is also echoed to standard output.
			System.out.print(Sg);
			System.out.print(hotcon);
		}else{//受信時
			if(worktype==1){//subject.txt
				byte[] buf=cont.toByteArray();
				cont.reset();
				int line=-1;
				// Only complete lines are converted. For "ab\ncd" the last '\n' is at 2, so line
				// becomes 3 and "cd" stays in cont for the next chunk; without '\n' line becomes 0.
				for(int i=0;i<buf.length;i++){
					if(buf[i]=='\n')line=i;
				}
				if(buf.length>(++line)){
					cont.write(buf, line, buf.length - line);
				}
				try{
					exs = new ExString(buf,0,line,bbsenc);
				}catch(UnsupportedEncodingException e){}
				// With no complete line, line is 0 and nothing is converted.
				String[] subj=(line==0?new String[0]:exs.toString().split("\n"));

				int inLoopMax = subj.length;
				if(finish){
					// On the last chunk, types 3 and 4 leave the final line of the list
					// unconverted.
					if((bbstype==3) || (bbstype==4)){
						inLoopMax--;
					}
				}

				for(int d=0;d<inLoopMax;d++) {
					String conv="";
					// Type 1 lines split on <> into key, title and count, e.g. 12345_1<>Foo<>5
					// becomes 12345.dat<>Foo (5). Other types split at the first comma and drop
					// four characters, e.g. 123.cgi,Foo(5) becomes 123.dat<>Foo(5).
					if(bbstype==1){
						String[] line1=subj[d].split("<>");
						conv=line1[0].substring(0,line1[0].length()-2)+".dat<>"+line1[1]+" ("+line1[2]+")\n";
					}else{
						String[] line1=subj[d].split(",",2);
						conv=line1[0].substring(0,line1[0].length()-4)+".dat<>"+line1[1]+"\n";
					}
					try{
						// Output is encoded as MS932 whatever the board's charset, and datasize
						// counts these bytes.
						byte[] dat3 = conv.getBytes("MS932");//文字変換
						datasize+= dat3.length;
						FileBuf.write(dat3,0,dat3.length);
					}catch(UnsupportedEncodingException e){}
					catch(IOException e){}
				}

				if(finish){
					String SSG="";

					for(int i=0;i<hdd.length-1;i++){
						if(hdd[i].startsWith("Content-Length:")) hdd[i]="Content-Length: "+datasize;
						if(hdd[i].startsWith("Connection:"))continue;//Connectionはスキップ
						// The header at index hdd.length-2 is replaced, losing its own content,
						// and the extra CRLF ends the header block.
						if(i==hdd.length-2)	hdd[i]="Connection: close\r\n";
						SSG+=hdd[i]+"\r\n";
					}
					data.print(mode,SSG);

					try{
						FileBuf.close();
						// The file is closed before it is reread, and it is deleted after
						// streaming.
						FileInputStream fin = new FileInputStream(tmpfile);
						byte[] bufx=new byte[1024];
						while(true){
							int len=fin.read(bufx);
							if(len==-1)break;
							data.write(mode,bufx,0,len);
						}
						fin.close();
						tmpfile.delete();
					}catch(IOException e){}
				}
			}else if((worktype==2)||(worktype==3)){//.dat
				byte[] buf=cont.toByteArray();
				// The buffer is split at the last <dt> (upper case for type 1) so that a partial
				// response stays in cont. Nothing is done while ResCnt is 0 and no tag has
				// arrived.
				if(buf.length<4)return;

				int line=-1;
				byte[] tag=(bbstype==1?"DT".getBytes():"dt".getBytes());
				for(int i=0;i<buf.length-3;i++){
					if((buf[i]=='<')&&(buf[i+1]==tag[0])&&
							(buf[i+2]==tag[1])&&(buf[i+3]=='>'))
						line=i;
				}
				if((ResCnt==0)&&(line==-1))return;

				int finFlag=0;
				tag=(bbstype==1?"for".getBytes():"tab".getBytes());
				// Searches after that tag for <for (type 1) or <tab; when found, conversion stops
				// there and finFlag ends the transfer.
				for(int i=((line==-1)?0:(line+4));i<buf.length-4;i++){
					if((buf[i]=='<')&&(buf[i+1]==tag[0])&&
							(buf[i+2]==tag[1])&&(buf[i+3]==tag[2])){
						line=i;
						finFlag=1;
						break;
					}
				}
				if(line==-1)return;

				cont.reset();
				if(buf.length>line) cont.write(buf, line, buf.length - line);
				String[] Res=null;
				try{
					// Bytes before line are decoded in the board charset and cut into responses at
					// <dt> in either case.
					Res = (new ExString(buf,0,line,bbsenc)).toString().split("<[dD][tT]>");
				}catch(UnsupportedEncodingException e){}
				for(int i=0;i<Res.length;i++){
					if(Res[i].indexOf("<title>")>=0){
						// The title is always taken from Res[0], whichever element matched.
						BBSTitle=Res[0].split("<title>")[1].split("</title>")[0].trim();
						continue;
					}
					if(Res[i].toLowerCase().indexOf("<dd>")<0)continue;
					// The response text runs up to the last <br><br>. Its number comes before 名前
					// for types 2 and 3, or between the first > and the next < for types 1 and 4,
					// and stays 0 when unparsable.
					String conv=Res[i].substring(0,Res[i].lastIndexOf("<br><br>"));
					int ResNo=0;
					try{
						if((bbstype==2) || (bbstype==3))
							ResNo=Integer.parseInt(conv.split("名前")[0].trim());
						else if((bbstype==1) || (bbstype==4))
							ResNo=Integer.parseInt(conv.split(">")[1].split("<")[0].trim());
					}catch(NumberFormatException e){}

					if((worktype==3)&&(ResNo==1))//レス合わせの時は一時消し
						continue;

					// Gaps are filled with placeholder lines so line numbers match response
					// numbers: with ResCnt 4 and ResNo 7, fillers are written for 5 and 6 and
					// ResCnt ends at 7.
					ResCnt++;
					while(ResCnt<ResNo){//レス合わせ
						System.out.println("削除レス補完");
						byte[] dat3=" <><><> <>\n".getBytes();
						datasize+=dat3.length;
						try{
							FileBuf.write(dat3,0,dat3.length);
						}catch(IOException e){}
						ResCnt++;
					}

					// Mail is the text after mailto: up to the closing quote, taken only when
					// mailto appears before <dd>.
					String Mail= ((conv.split("<[dD][dD]>")[0]).indexOf("mailto")>0?(conv.split("mailto:",2)[1]).split("\">")[0].trim():"");
					String Name = "";
					String Date = "";
					String ID = "";
					if(bbstype==1){
						Name=(conv.split("<B>")[1]).split("</B>")[0];
						Date=conv.split("<BR>")[0].split("　 ")[2];
					}else{
						// Other types split the header on the full-width colon: field 1 holds the
						// name, bold or not, and field 2 holds the date up to the first '<' plus
						// an optional ID in brackets.
						String[] Dt=(conv.split("<dd>")[0]).split("：");
						if(Dt[1].split("<[bB]>").length==2){
							Name=(Dt[1].split("<[bB]>")[1]).split("</[bB]>")[0];
						}else{
							Name = Dt[1].split("<[bB]>")[1];
						}
						Date = Dt[2].split("<")[0];
						if(Dt[2].indexOf("[")>0){
							ID=Dt[2].split("\\[")[1].split("\\]")[0].trim();
							if(bbstype==4) ID="ID:"+ID;
							else if(bbstype==2) ID="("+ID+")";
						}
					}
					String Text=conv.split("<[dD][dD]>")[1].trim();
					//ここでfontタグの数あわせ
					int dif=Text.split("<font",-1).length-Text.split("</font>",-1).length;
					if(dif>0){
						for(int m=0;m<dif;m++)
							Text+="</font>";
					}

					String DatLine=Name+"<>"+Mail+"<>"+Date+ID+"<> "+Text+" <>";
					// Only the first response carries the thread title, as its fifth field.
					if(ResCnt==1) DatLine+=BBSTitle;
					DatLine+="\n";
					byte[] dat3;
					try{

						dat3 = DatLine.getBytes("MS932");//文字変換
						datasize+=dat3.length;
						FileBuf.write(dat3,0,dat3.length);
					}catch(UnsupportedEncodingException e){}
					catch(IOException e){}
				}

				if(finFlag!=0){
					String SSG="";

					// Content-Length, Transfer-Encoding and Connection are dropped, and the header
					// at hdd.length-2 becomes Connection: close plus the real length, with the
					// extra CRLF ending the block. The loop pauses 50 ms per header.
					for(int i=0;i<hdd.length-1;i++){
						try{
							Thread.sleep(50L);
						}catch(InterruptedException e){}
						if(hdd[i].startsWith("Content-Length:"))continue;//ContLengtは切り捨て
						if(hdd[i].startsWith("Transfer-Encoding: "))continue;//TE:chunkedも切り捨て
						if(hdd[i].startsWith("Connection:"))continue;//Connectionもスキップ
						if(i==hdd.length-2)	hdd[i]="Connection: close\r\nContent-Length: "+datasize+"\r\n";
						SSG+=hdd[i]+"\r\n";
					}
					data.print(mode,SSG);
					try{
						FileBuf.close();
						FileInputStream fin = new FileInputStream(tmpfile);
						byte[] cbuf=new byte[1024];
						while(true){
							int len=fin.read(cbuf);
							if(len<=0)break;
							data.write(mode,cbuf,0,len);
						}
						fin.close();
						tmpfile.delete();
					}catch(IOException e){}
					// The server side is aborted once the converted file has been sent.
					data.Abort("S->P");
				}
			}else{
				// Posts from Live2ch get a fixed Shift_JIS completion page instead of the board's
				// reply, which is why ExtHeader removed the board's Content-Length.
				if(UA.startsWith("Live2ch")){
					if(worktype==4 ){
						String html="<html>\n<head>\n" +
								"<title>書きこみました。</title>\n" +
								"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=Shift_JIS\">\n" +
								"<META content=5;URL=../pcqa/index.html http-equiv=refresh></head>\n"+
								"<body>書きこみが終わりました。<br><br>\n画面を切り替えるまでしばらくお待ち下さい。\n</body>\n</html>";
						cont.reset();
						
						byte[] htmlBytes=html.getBytes(Charset.forName("MS932"));
						cont.write(htmlBytes,0,htmlBytes.length);
					}
				}
				comm.StdContent(mode,cont);
			}
		}
	}
}
