/*
 * Wraps a String decoded from MS932 or EUC-JP bytes through ExInputStreamReader and keeps any
 * cut-off trailing bytes. It also encodes the text back to bytes and rewrites URL encoding from
 * MS932 into EUC-JP.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ExString {
    String Str=null;
    byte rest[];
    int offset=0;
    int len=0;
    public ExString(byte[] b,int off,int len,String CodeSet) throws UnsupportedEncodingException {
		ByteArrayInputStream BAIS=new ByteArrayInputStream(b,off,len);
		StringBuffer sb = new StringBuffer();
		int s;
		ExInputStreamReader EISR=new ExInputStreamReader(BAIS, CodeSet);
		while(true){
			try {
				s=EISR.read();
			} catch (IOException e) {
				break;
			}
			if(s==-1) break;
			sb.append((char)s);
		}
		// len greater than 0 means the last character was incomplete; its bytes sit at the start
		// of the reader's 3-byte rest buffer.
		if((this.len = EISR.len)>0){
			rest = EISR.rest;
		}
		Str=sb.toString();
    }
    public ExString(byte[] b,String CodeSet) throws UnsupportedEncodingException {
    	this(b,0,b.length,CodeSet);
	}
    public ExString(String s){
    	this.Str=s;
    }
    public ExString(){
    }
	String UrlEncode(String s,String en){
	    if(en.equals("EUC-JP")){
			e2s e2s=new e2s();
			StringBuffer sb = new StringBuffer();
			for(int i=0;i<s.length();i++){
				char ch=s.charAt(i);
				// Letters, digits and . - * _ are kept as they are; anything else, including a
				// space, becomes %XX for each of its EUC-JP bytes.
				if(Character.toString(ch).matches("[a-zA-Z0-9\\.\\-\\*\\_]")){
					sb.append(ch);
				}
				else{//特殊文字
					byte[] bi=e2s.CEuc(ch);
					for(int j=0;j<bi.length;j++){
						// A negative byte gives a sign-extended hex string, so the last two
						// characters are taken: -92 gives "FFFFFFA4", which becomes "A4", and 10
						// gives "A", which becomes "0A".
						String si="0"+Integer.toHexString(bi[j]).toUpperCase();
						sb.append('%');
						sb.append(si.substring(si.length()-2,si.length()));
					}
				}
			}
	    	return sb.toString();
	    }else{
			try {
				return URLEncoder.encode(s,"MS932");
			} catch (UnsupportedEncodingException e) {
				return "";
			}	    	
	    }
    }
    String MS932Decode(String s){
        ByteArrayOutputStream b = new ByteArrayOutputStream();
    	for(int i=0;i<s.length();i++){
    		char ch=s.charAt(i);
    		if(ch=='%'){
    			// Each %XX becomes one byte and '+' becomes a space; two hex digits must follow
    			// every '%'.
    			b.write(Integer.parseInt(s.substring(i+1,i+3),16));
    			i=i+2;
    		}else if(ch=='+'){
    	    	b.write(' ');
    		}else{
    			b.write(ch);
    		}
    	}
    	try {
			return new String(b.toByteArray(),"MS932");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
    }
	String UrlEncConvert(String s,String en){
	    if(en.equals("EUC-JP")){
	    	// Decodes MS932 percent form into text, then encodes it again as EUC-JP.
	    	return UrlEncode(MS932Decode(s),en);
	    }else{
	    	//MS932にたいしては特に何もしない
	    	return s;
	    }
	}
	public String toString() {
		return Str;
	}
	byte[] getBytes(String iCodeset) {
		try {
			// Returns null for any charset other than MS932 or EUC-JP.
			if(iCodeset.equals("MS932")){
			    return Str.getBytes(iCodeset);			
			}else if(iCodeset.equals("EUC-JP")){
				e2s S2e=new e2s();
				StringReader SR=new StringReader(Str);
				int j;
				ByteArrayOutputStream BAOS=new ByteArrayOutputStream();
				try {
					while((j=SR.read())!=-1){
						byte ib[]=S2e.CEuc((char)j);
					    BAOS.write(ib,0,ib.length);
					}
				} catch (IOException e) {
					//StringReaderなので通常発生しない
				}
				return BAOS.toByteArray();
			}else{
				return null;
			}
		} catch (UnsupportedEncodingException e) {
			//通常ここに来ない筈。
			return null;
		}
	}
}
