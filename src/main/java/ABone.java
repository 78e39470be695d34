/*
 * Looks up how many responses the ABone tool has already fetched for a thread URL. It takes the
 * tool folder from the first line of ABone.txt, then scans that folder's GetResList.txt. It
 * returns 0 when a file can't be read or no line matches.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;

class ABone extends UAgent{
	//整合性チェックの際の読み出しバイト数（ABone専用）
	byte AppByte[]=(">\n").getBytes();
	byte[] AppCheckByte(){return AppByte;}
	//レス数を返す。
	int ResNo(URL u,int Dir){
		//読み出したレス数
		int ReadDat=0;
		//ABone設定ファイルから設定読み出し
		String UrlStr=u.getProtocol()+"://"
			+u.getHost()+
			((u.getPort()==-1||u.getPort()==80)?"":
			 ":"+u.getPort())+u.getPath();		
		BufferedReader Conf;
		try {
			Conf = new BufferedReader(new FileReader("ABone.txt"));
			String ABPath=Conf.readLine()+"\\conf\\OtherBBS\\GetResList.txt";
			Conf.close();
			Conf = new BufferedReader(new FileReader(ABPath));
			String recdata;
			//ABone取得レス数リストファイルからURLに対応するレス数を読み込む
			while ((recdata= Conf.readLine()) != null) {
				if(!recdata.startsWith(UrlStr)) continue;
				String[] Resdata=recdata.split("\t");		
				// The first tab field of the matching line has the form name=N, and N is the
				// count; "x=120" gives 120.
				ReadDat=Integer.parseInt(Resdata[0].split("=")[1]);
				break;
			}
			Conf.close();
		} catch (IOException e) {
		}
		return ReadDat;
	}
}
