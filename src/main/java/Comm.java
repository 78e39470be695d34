/*
 * Relays one direction of an HTTP exchange on its own thread, reading and writing through the
 * shared CommData. Bytes pile up in a buffer until the first blank line. The header then goes to
 * Header, which records the method and URL or the status and writes a rewritten header itself or
 * hands it to OtherBBS. Later bytes go to Content. When the read loop ends, abort is set, which
 * lets the MProxy thread stop waiting.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

class Comm extends Thread{
	/**
	 * 0 means client to server and 1 means server to client; the value indexes TMsg and CommData's
	 * stream tables.
	 */
	int CS;
	final int CS_CS=0;//一応ソースが見やすくなるうように(?)
	final int CS_SC=1;
	CommData CD;
	/**
	 * The Content-Length value, or 0 if the header has none; cont_recbyte counts body bytes since
	 * the header ended.
	 */
	long cont_len=0;
	long cont_recbyte=0;
	String TMsg[]={"C->S","S->C"};
	Comm(CommData cd,int cs){
		CD=cd;
		CS=cs;
	}
	public void run() {
		int Hflag=1;//true
	    byte[] Bdata = new byte[8192];
		ByteArrayOutputStream b = new ByteArrayOutputStream();//htmlの内容
	    int rsize;
	    String code[]=null;
        while((rsize=CD.read(CS,Bdata)) >= 0){
        	if (Hflag==0){
        		cont_recbyte=cont_recbyte+rsize;
        		CD.DspMsg(TMsg[CS]+"["+cont_recbyte+"/"+cont_len+"]");        		
        	}
        	b.write(Bdata,0,rsize);
        	if(rsize==0) continue;//0バイト受信時は何もしない
        	if(Hflag==1){//true
        		// The search runs over the whole buffer, so a header split across several reads is
        		// found once its blank line arrives.
        		int p = b.toString().indexOf("\r\n\r\n");
        		if(p >=0 ){//ヘッダ終端を検出
        			Hflag=0;//false
        			cont_recbyte=0;
            	    String head = b.toString().substring(0,p+4);
            	    int head_len=head.getBytes().length;
            	    code=head.split("\r\n",-1);
            	    Header(CS,code);
            	    if(CS_CS==CS){
            	    	// A request other than POST has no body, so the loop returns to header
            	    	// mode for the next request on the same client connection.
            	    	if(!CD.Method.equals("POST")) {
            	    		Hflag=1;//true
            	    		b.reset();
            	    		continue;
            	    	}
            	    }else if(CD.Status.equals("304") || CD.Method.equals("HEAD")){
            	    	CD.Abort(TMsg[CS]);
            	    	break;
            	    }
            	    byte[] bdat=b.toByteArray();
            	    b.reset();
                	// Bytes read past the header are body; a 300-byte read with a 200-byte header
                	// leaves 100 body bytes to pass on.
                	cont_recbyte=bdat.length-head_len;
                	if(cont_recbyte>0){
                		b.write(bdat,head_len,(int)cont_recbyte);
                		Content(CS,b,code);
                	}
        		}
        	}else{
        		Content(CS,b,code);
        	}
    	}
        CD.abort=true;
	}
	void Content(int CS,ByteArrayOutputStream con,String[] code){
		// End of content can only be detected with a known length; without Content-Length a
		// response is relayed until the connection drops.
		boolean eoc= (cont_len!=0 && cont_recbyte>=cont_len) ;//eoc=true: end Of Contents
		// Server data is forwarded chunk by chunk, while a client body is passed on only once it
		// is complete.
		if((CS==CS_SC) || ((CS==CS_CS) && eoc)){
		    if(CD.other){
		    	CD.OB.ExtContent(this,CS,CD,con,code,eoc);//eoc=true: end Of Contents
		    }else{
		    	StdContent(CS,con);
		    }
		}
	    if((CS==CS_SC) && eoc) CD.Abort(TMsg[CS]);
	}
	void Header(int CS,String[] code){
		//Content-length抽出
		for(int i=0;i<code.length-1;i++){
		    if(code[i].startsWith("Content-Length:")){
		    	// Takes the text after ": ", so "Content-Length: 512" gives 512.
		    	cont_len=Long.parseLong(code[i].split(": ")[1]);
		    }
		}
		String[] dir=code[0].split(" ");
		//URLチェック
		if(CS_CS==CS){//クライアント→プロクシ方向は1回目のURL
			CD.Method=dir[0];
			try {
				// A proxy request line carries an absolute URL; a relative one makes the URL
				// constructor throw, which aborts the exchange.
				CD.url = new URL(dir[1]);
				CD.OB.checkBBS(CD, code);//他サイト対応チェック
			} catch (IOException e) {
				System.err.println(CD.TName+":C->P Err");
				CD.abort=true;
				return;
			}
		}else{
			CD.Status=dir[1];
		}
		if(!CD.other){
			StdHeader(CS,code);
		}else{
			CD.OB.ExtHeader(this,CS,CD,code);			
		}
	}
	void StdHeader(int CS,String[] code){
		String dir="";
		if(CS_CS==CS){//クライアント→プロクシ方向
			String[] cg=code[0].split(" ");
			dir=cg[0]+" "
				+CD.url.getPath()
				+((CD.url.getQuery()==null)?"":"?"+CD.url.getQuery())
				+" "+cg[2]+"\r\n";
		}else{
		    dir=code[0]+"\r\n";
		}
		if(CS_CS==CS){//クライアント→プロクシ方向
			// With split(-1) a header ending in CRLF CRLF gives two trailing empty elements; the
			// first adds the blank line that ends the header, and the last is skipped.
			for(int i=1;i<code.length-1;i++){//code.length-1は常に""
			    if(code[i].startsWith("Proxy-Connection:")){
			    	continue;
			    }else if(code[i].startsWith("Connection:")){
			    	continue;
			    }
			    dir=dir+code[i]+"\r\n";
			}
		}else{
			// Each response gets "Connection: close" in place of any Connection line from the
			// server.
			dir=dir+"Connection: close\r\n";
			for(int i=1;i<code.length-1;i++){//code.length-1は常に""
			    if(code[i].startsWith("Connection:")){
			    	continue;
			    }
			    dir=dir+code[i]+"\r\n";
			}
		}
	    CD.print(CS,dir);
	}
	void StdContent(int CS,ByteArrayOutputStream con){
    	byte[] bs=con.toByteArray();
    	// The buffer is reset so that the same bytes are not sent again on the next call.
    	con.reset();
    	CD.write(CS,bs,0,bs.length);
	}
}
