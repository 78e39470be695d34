/*
 * Holds per-connection state shared by the MProxy thread and both Comm threads: sockets, streams,
 * the request method, the response status, the URL and the abort flag. The server connection is
 * opened lazily, on the first write toward the server. read and write pick a stream from a
 * two-entry table by direction.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

class CommData{
	final int CS_CS=0;//Client to Server(C->S)
	final int CS_SC=1;//Server to Client(S->C)
	String TName="";
	//ソケット
	Socket sC=null;
	Socket sS=null;
	//データ送受関連
	InputStream fromC=null;
	/**
	 * Volatile because the MProxy thread spins until this becomes non-null.
	 */
	volatile InputStream fromS=null;
	OutputStream toC=null;
	OutputStream toS=null;
	//各スレッドへの参照
	Comm cts=null;
	Comm stc=null;
	String Method="";
	String Status="";
	
	volatile boolean abort=false;//false:正常 true:中断
	URL url=null;
	
	boolean other=false;
	OtherBBS OB;	
	
	CommData(){
		OB=new OtherBBS();
	}
	void connect(URL u){
		try {
			// A port of -1 means none was given in the URL, so 80 is used.
			sS=new Socket(u.getHost(),u.getPort()==-1?80:u.getPort());//大文字ﾎｽﾄ名大丈夫？
			toS = sS.getOutputStream();
		    fromS = sS.getInputStream();
		} catch (IOException e) {
			System.out.println(u.getHost());
			System.err.println("Connect err!");
			abort=true;
		}
	}
	void closeonlyC(){
		try {
			fromC.close();
		    toC.close();
		    sC.close();
		} catch (IOException e) {
			System.err.println("Close err!");
		}	
	}
	void close(){
	    //ソケットと入出力ストリームのクローズ
		try {
		    fromC.close();
		    toC.close();
		    sC.close();
		    fromS.close(); 
		    toS.close();
		    sS.close();
		} catch (IOException e) {
			System.err.println("Close err!");
		}
	}
	/**
	 * The first write toward the server opens the connection to url; if that fails, abort is set
	 * and the data is dropped.
	 */
	synchronized void write(int CS,byte[] b,int st,int len){
		String TMsg[]={"P->S","P->C"};
		if((CS==CS_CS)&&(toS==null)){
			connect(url);
			if(toS==null) return;
		}
		// Built after any connect, so index 0 holds the current server stream and index 1 the
		// client stream.
		OutputStream[] to={toS,toC};//OutputStremaテーブル
	    try {
	        to[CS].write(b,st,len);
		}catch (IOException e){
	    	DspMsg(TMsg[CS]+ " Send Err!");
		}		
	}
	void print(int CS,String s1){
		System.out.print(s1);//レスポンスヘッダ確認の為
		byte[] b1=s1.getBytes();
		write(CS,b1,0,b1.length);
	}
	/**
	 * Returns the count read, or -1 at end of stream or on IOException; disconnect messages are
	 * suppressed once abort is set.
	 */
	int read(int CS,byte[] Bdata){
		String dir[]={"C->P","S->P"};
		InputStream[] from={fromC,fromS};//InputStremaテーブル
		int rsize=-1;
		try {
		    rsize=from[CS].read(Bdata);
		    if(rsize<0){//断絶検出
		    	if(!abort) DspMsg(dir[CS]+ " Disconnect!(-)");
		    }else{
		        DspMsg(dir[CS]+" ("+rsize+")"); 	
		    }
		} catch (IOException e) {
	    	if(!abort) DspMsg(dir[CS]+" Disconnect!(e)");
	    	rsize=-1;
		}
		return rsize;
	}
	//スレッド単。同期なし。メインのwhileループの抜けるために使う。
	void Abort(String s){
		DspMsg(s+" Disconnect!(f)");
		abort=true;
	}
	void DspMsg(String s){
	    SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss.SSS");
	    int len=s.length();
	    // Pads messages with tabs to align the timestamp: length 5 gets two tabs, length 10 gets
	    // one, and 16 or more gets none.
	    if(len<7) s=s+"\t";
	    if(len<16) s= s+"\t";
	    System.out.println(TName+"\t"+s+f.format(new Date()));
	}
	/**
	 * Prints len bytes starting at st, separated by commas; len must be at least 1.
	 */
	public void DAD(byte[] Bd,int st,int len){//デバッグ用
		System.out.println("start:"+st+",length:"+len);
		System.out.println("-----------");
		int he;
		for(he=0;he<len-1;he++){
			System.out.print(Bd[he+st]+",");
		}
		System.out.println(Bd[he+st]);
		System.out.println("-----------");
	}
}
