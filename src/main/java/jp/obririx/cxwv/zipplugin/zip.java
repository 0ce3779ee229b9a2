/*
 * Inflates a zlib-compressed slice of a byte array into a new array, reading the stream in
 * 1024-byte chunks until it ends. The decompressed length is kept in a field so that callers can
 * read it afterwards through GetDataSize.
 */
package jp.obririx.cxwv.zipplugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

public class zip {
	int size = 0;
	boolean errorFlg = false;
	
	public byte[] DecodeZlib(byte[] Zipfile, int data_length, int data_offset) throws IOException{
		
		byte[] ret;
		errorFlg = false;
		
		if(data_length > data_offset){
			size = 0;
			//Zlibの解凍
			byte[] buf = new byte[1024];
			// data_length acts as an end index, not a count: offset 4 with length 20 inflates the
			// 16 bytes at indices 4 to 19. When length is not greater than offset, the method
			// returns null and size keeps its previous value.
			ByteArrayInputStream input = new ByteArrayInputStream(Zipfile,data_offset,data_length - data_offset);
			
			InflaterInputStream in = new InflaterInputStream(input);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int value = 0;
			try {
				while ( value != -1 ) {
					value = in.read( buf );
					if ( value != -1 )
					{
						out.write( buf,0,value );
					}
				}
			} finally {
				in.close();
			}
			size = out.size();
			ret = out.toByteArray();
			out.close();
		}else{
			ret = null;
		}
		return ret;
	}
	
	public int GetDataSize(){
		return size;
	}
	
	public boolean GetError(){
		return errorFlg;
	}
}
