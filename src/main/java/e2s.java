import java.io.UnsupportedEncodingException;

/**
 * EUC to SJIS: maps the JIS row/cell of EUC-JP onto Shift_JIS and back, so that characters are
 * decoded and encoded as MS932 knows them.
 */
class e2s{
	//EUC-JPの1文字(2バイト、0x8E xxは半角カナ)を文字に
	int EucC(byte[] b,int off,int len){
		int c1=b[off]&0xFF,c2=b[off+1]&0xFF;
		byte[] sj;
		if(c1==0x8E){
			sj=new byte[]{(byte)c2};
		}else{
			int j1=c1&0x7F,j2=c2&0x7F;
			sj=new byte[]{(byte)(((j1+1)>>1)+(j1<0x5F?0x70:0xB0)),
				(byte)(j2+((j1&1)==0?0x7E:(j2<0x60?0x1F:0x20)))};
		}
		try{
			return new String(sj,"MS932").charAt(0);
		}catch(UnsupportedEncodingException e){
			return '?';
		}
	}
	//1文字をEUC-JPのバイト列に
	byte[] CEuc(char c){
		byte[] sj;
		try{
			sj=String.valueOf(c).getBytes("MS932");
		}catch(UnsupportedEncodingException e){
			return new byte[]{'?'};
		}
		if(sj.length==1){
			if((sj[0]&0xFF)<0x80) return sj;
			return new byte[]{(byte)0x8E,sj[0]};
		}
		int s1=sj[0]&0xFF,s2=sj[1]&0xFF;
		int j1=(s1-(s1<0xA0?0x70:0xB0))*2-(s2<0x9F?1:0);
		int j2=s2-(s2<0x7F?0x1F:(s2<0x9F?0x20:0x7E));
		return new byte[]{(byte)(j1|0x80),(byte)(j2|0x80)};
	}
}
