import java.net.URL;

/**
 * A browser as checkBBS tells it from User-Agent. One the proxy does not know holds no log, so it
 * has no responses yet and no check bytes.
 */
class UAgent{
	//レス数を返す。
	int ResNo(URL u,int Dir){
		return 0;
	}
	//追記前に書き出す整合性チェック用バイト
	byte[] AppCheckByte(){
		return new byte[0];
	}
}
