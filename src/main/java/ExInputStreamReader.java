/*
 * Decodes one character per read call from the raw stream, taking the byte count from the lead
 * byte for MS932 or EUC-JP; EUC-JP bytes go through e2s.EucC. When a character is cut short, len
 * records how many of its bytes are held in rest and -1 is returned.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

class ExInputStreamReader extends InputStreamReader {
	InputStream in;
	String CodeSet;
	byte rest[]=new byte[3];
	int len=0;
	e2s S2e;
	ExInputStreamReader(InputStream inputstream, String codeset) throws UnsupportedEncodingException {
		super(inputstream, codeset);
		CodeSet=codeset;
		in=inputstream;
		if(codeset.equals("EUC-JP")) S2e=new e2s();
	}
	public int read(char[] b,int off,int len) throws IOException{
		int i;
		for(i=0;i<len&&ready();i++) b[i+off]=(char)read();
		if(i==0) i=-1;
		return i;
	}
	public int read() throws IOException{
		int i=in.read(rest,0,1);//1byte read
		if(i<=0) return i;
		if(rest[0]<=127 && rest[0]>=0) return rest[0];
		//先頭バイトから1文字のバイト数を決める
		int ll=2;
		if(CodeSet.equals("MS932")){
			// As signed bytes, -95 to -33 are 0xA1 to 0xDF, which are one-byte characters in
			// MS932.
			if(rest[0]<=-33&&rest[0]>=-95) ll=1;
		}else if(CodeSet.equals("EUC-JP")){
			if(rest[0]==142) ll=ll+1;
		}
		if(ll>1){
			i=in.read(rest,1,ll-1);
			if(i<ll-1){
				if(i<0){
					len=1;
				}
				else{
					len=i+1;
				}
				return -1;
			}
		}
		String s=new String(rest,0,ll,CodeSet);
		if(CodeSet.equals("EUC-JP")){
			return S2e.EucC(rest,0,ll);
		} else return s.charAt(0);
	}
}
