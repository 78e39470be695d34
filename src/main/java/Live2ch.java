/*
 * Reads a thread's response count from its Live2ch index file. The log root comes from
 * Live2ch.txt, and the count is the fourth tab field of the joined file lines. It returns 0 on
 * IOException.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;

//まちBBSなどのlive2ch互換サイト用の処理モジュール。
class Live2ch extends UAgent{
	//整合性チェックの際の読み出しバイト数（Live2ch専用）
	byte AppByte[]=("\n").getBytes();
	byte[] AppCheckByte(){return AppByte;}
	//レス数を返す。
	int ResNo(URL u,int Dir){
		//読み出したレス数
		int ReadDat=0;
		//Live2ch設定ファイルから設定読み出し
		BufferedReader Conf;
		try {
			Conf = new BufferedReader(new FileReader("Live2ch.txt"));
			String LogPath="",recdata;
			LogPath=Conf.readLine()+"\\log\\"+u.getHost();
			Conf.close();
			String dir[]=u.getPath().split("/");
			LogPath=LogPath+((Dir>0)?"_"+dir[Dir]:"");
			// For the path "/a/b/123.dat" with Dir 1, the result is root\log\host_a\b\123.idx.
			LogPath=LogPath+"\\"+dir[Dir+1]+"\\"+dir[dir.length-1].replaceFirst("dat","idx");
			Conf = new BufferedReader(new FileReader(LogPath));
			recdata="";
			String line;
			while ((line= Conf.readLine()) != null){
				recdata=recdata+line;
			}
			Conf.close();
			ReadDat=(Integer.parseInt(recdata.split("\t")[3]));
		}catch (IOException e) {
		}
		return ReadDat;
	}
}
