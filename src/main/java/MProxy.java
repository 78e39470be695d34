/*
 * Starts the proxy on a port, by default 90 or from the single argument, after checking the ABone
 * files and whether two sites can be reached. Each accepted connection gets an MProxy thread. That
 * thread starts the client-to-server Comm, waits for the server stream or an abort, starts the
 * server-to-client Comm, and closes everything once both Comm threads finish or abort is set.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class MProxy extends Thread {
    CommData CD;
	final int CS_CS=0;//一応ソースが見やすくなるうように(?)
	final int CS_SC=1;
    private static void netCheck(String h,String s) {
    	try {
			Socket sock=new Socket(h, 80);
			sock.close();
			System.out.println(s+"に接続可能です");
		} catch (UnknownHostException e) {
			System.out.println("今、"+s+"に接続できないよ。");
		} catch (IOException e) {
			System.out.println("今、"+s+"に接続できないよ（）。");
		}
    }
    private static boolean checkHost(Socket s) {
 	   // True only when the peer address equals the local address of the socket, so only
 	   // connections from the same host are served.
 	   return(s.getInetAddress().equals(s.getLocalAddress()));  
    }
	public static void main(String[] args) throws IOException {
		int port=90;
		System.out.println("MProxy version 0.01f(20061213)");
		if(1==args.length){
			port=Integer.parseInt(args[0]);
		}
		System.out.println("PortNo="+port);
		//他板対応-------------------
		File fileName = new File("ABone.txt");
		if(!(fileName.canRead())){
			System.out.println("ABone.txt が見つかりません");
		}else{
			BufferedReader Conf= new BufferedReader(new FileReader(fileName));
			String ABPath=Conf.readLine();
			Conf.close();
			File ABony= new File(ABPath+"\\conf\\OtherBBS\\GetResList.txt");
			if(!(ABony.canRead())){
				System.out.println("GetResList.txtが見つかりません");
			}else{
				System.out.println("ABone Folder OK");
			}
		}
		netCheck("www.machi.to","まちBBS");
		netCheck("jbbs.shitaraba.com","JBBS@したらば");
		//---------------------------
        /***** 1) サーバーソケットの準備 ****/
        ServerSocket serverSock = new ServerSocket(port, 300);
        /***** 2) 接続要求の待ち受け  ****/
        while(true) {
            // Connections that fail checkHost are closed straight away.
            Socket sock = serverSock.accept();
            if(checkHost(sock)){
                new MProxy(sock,new CommData()).start();
            }else sock.close();
        }
	}
    /*****   コンストラクタ*  *****/
    MProxy(Socket sock,CommData cd)throws IOException {
    	CD=cd;
    	// The thread name tags every log line for this connection.
    	cd.TName=this.getName();
    	cd.DspMsg("start");
		/***** 3) ソケットからの通信データの取り出し ******/
	    cd.sC=sock;
		cd.fromC = sock.getInputStream();
		/***** 4) ソケットへ通信データを送る ******/
		cd.toC = sock.getOutputStream();
    }
    /*****   Threadオーバーライド用   *****/
    public void run() {
		/******* 5)　メイン処理 *******/
		//cts-Client->Server Thread
		CD.cts=new Comm(CD,CS_CS);
		CD.cts.start();
		// fromS is set when the first client data opens the server connection, and abort is set if
		// that fails.
		while((CD.fromS==null)&&!(CD.abort==true)){;}//待ち合わせ
		if(CD.abort==true){//何らかのエラーがあった模様。
			// Only the client side is closed, because no server streams were opened.
			CD.closeonlyC();
			CD.DspMsg("end");
			return;
		}
		CD.stc=new Comm(CD,CS_SC);
		CD.stc.start();
		// Busy-waits until both Comm threads end or abort is set.
		while((CD.cts.isAlive()||CD.stc.isAlive())&&!(CD.abort==true)){}
	    CD.close();
	    CD.DspMsg("end");
    }
}
