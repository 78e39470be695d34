import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExStringTest {
	// 〜 (EUC-JP 0xA1C1, MS932 0x8160) and a half-width kana (0x8E 0xB1, 0xB1) through e2s, both ways.
	@Test
	public void eucJpAndMs932MeetThroughE2s() throws Exception {
		byte[] euc={(byte)0xA1,(byte)0xC1,(byte)0x8E,(byte)0xB1,'a'};
		ExString s=new ExString(euc,"EUC-JP");
		assertArrayEquals(new byte[]{(byte)0x81,0x60,(byte)0xB1,'a'},s.getBytes("MS932"));
		assertArrayEquals(euc,s.getBytes("EUC-JP"));
		assertEquals("%A1%C1%8E%B1a",new ExString().UrlEncConvert("%81%60%B1a","EUC-JP"));
	}
}
