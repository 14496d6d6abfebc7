/*
 * Parses an Intel HEX text file into address-ordered memory segments and cuts them into 1024-byte
 * sections. The constructor reads the whole file in one pass, and each line is decoded into the
 * len, pos, type and content fields. Type 4 records open a segment based on the upper 16 address
 * bits, type 0 records append data with FF filling any address gaps, and the type 1 record
 * triggers sorting, logging and cutting. Results are read through ConvertHexToBin, which joins the
 * segments into one image, or through the section getters.
 */
package etc.obu.util;

import com.lannovio.bluetooth.manage.MyUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class AnalyzeHexFile {
	/**
	 * Fields of the record most recently decoded by AnalyzeOneline; len counts bytes, and content
	 * holds len*2 hex characters.
	 */
	int pos;
	byte type;
	String content;
	int len;
	
	/**
	 * Room for ten segments; each start address is absolute, and each content is hex text with two
	 * characters per byte.
	 */
	int[] segmentStartAddr = new int[10];
	String[] segmentContent = new String[10];
	int segmentNum = 0;
	
	int segmentMaxLen = 1024;
	/**
	 * 0 on success, -1 when the file is absent or cannot be opened, and -3 when a line does not
	 * parse.
	 */
	int status = 0;
	
	int sectionNum = 0; //所有片段切割成小块的总数
	int[] sectionAddr = null; //所有片段切割成小块的起始地址
	String[] sectionContent = null; //所有片段切割成小块的内容
	
	public AnalyzeHexFile(String filename){
		File f = new File(filename);
		if(!f.exists() || !f.isFile()){
			status = -1;
		} else {
			// Set before reading because printSegmentInfo and doCutSegment run inside ReadHexFile
			// and return early unless status is already 0.
			status = 0;
			status = ReadHexFile(filename);
		}
	}
	
	private boolean AnalyzeOneline(String line){
		String shex;
		boolean parsed = false;
		if((line != null) && !line.isEmpty() && (line.charAt(0) == ':')){
			// Characters 1-8 give the count, the 16-bit address and the type, so ":10010000..."
			// yields len 16, pos 0x0100, type 0 and 32 content characters, with the trailing
			// checksum left out.
			shex = line.substring(1,9);
			byte[] bin = MyUtil.hexToBin(shex);
			if (bin != null) {
				len = bin[0] & 0xFF;
				pos = (bin[1] << 8 & 0xFF00) | bin[2] & 0xFF;
				type = bin[3];
				content = line.substring( 9, len*2+9 );
				parsed = true;
			}
		}
		return parsed;
	}
	/**
	 * 补填充字符串FF........FF
	 */
	private String padding(int num){
		MyUtil.writeLog("padding: num = " + num);
		String str = "";
		for(int i = 0; i < num; i++){
			str += "FF";
		}
		return str;
	}
	private int ReadHexFile(String filename){
		FileReader fr = null;
		
		try {
			fr = new FileReader(filename);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		if(fr == null){
			return -1;
		}
		BufferedReader br = new BufferedReader(fr);
		if (br == null) {
			try {
				fr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return -2;
		}
		
		int index = 0;
		boolean firstLine = true;
		int address = 0;
		int ret = 0;
		
		try {
			String line;
			while((line = br.readLine())!=null){
				boolean right = AnalyzeOneline(line);
				if(!right) { ret = -3; break; }
				
				System.out.println(line);//显示当前行
				if(this.type == 4){
					segmentNum += 1;
					// Extended linear address record: content "0800" gives a segment base of
					// 0x08000000, and firstLine makes the next data record add its 16-bit offset
					// to that base.
					index =	segmentNum - 1;
					firstLine = true;
					byte[] bin = MyUtil.hexToBin(content);
					segmentStartAddr[index] = ((bin[0] << 8 & 0xFF00) | bin[1] & 0xFF) << 16;
				} else if(this.type == 0){
					if(firstLine){
						if(segmentNum == 0) segmentNum = 1; // 首个扩展线性地址记录之前的数据：地址高16位为0
						segmentStartAddr[index] += this.pos;
						segmentContent[index] = this.content;
						firstLine = false;
					} else {
						// The gap between the previous record's end and this one is filled with FF
						// bytes, so an end of 0x0110 and a pos of 0x0120 add 16 bytes; a record at
						// or before the previous end is appended with no fill.
						if(address < pos){
							segmentContent[index] += padding(pos - address);
						}
						segmentContent[index] += content;
					}
					address = pos + len;
				} else if(this.type == 1){
					// End-of-file record: lines after it are never read.
					sortSegment();
					printSegmentInfo();
					doCutSegment();
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			br.close();
			fr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	private void printSegmentInfo(){
		if(status != 0){
			MyUtil.writeLog("hex文件错误！");
			return;
		}
		if(segmentNum == 0){
			MyUtil.writeLog("hex文件无数据！");
			return;
		}
		
		MyUtil.writeLog("segmentNum = " + segmentNum);
		for(int i = 0; i < segmentNum; i++){
			MyUtil.writeLog("segmentAddr = " + segmentStartAddr[i]);
			MyUtil.writeLog("segmentLen = " + segmentContent[i].length());
		}
	}
	/**
	 * segmentStartAddr递增排序，相应的segmentContent也交换位置
	 */
	private void sortSegment(){
		
		// Selection sort by start address that swaps the content in step, so each address stays
		// paired with its data.
		for(int i = 0; i < segmentNum; i++){
			int min = i;
			for(int j = i; j < segmentNum; j++){
				if(segmentStartAddr[min] > segmentStartAddr[j]){
					min = j;
				}
			}
			if(min != i){
				String tmpContent = segmentContent[min];
				int tmpAddr = segmentStartAddr[min];
				segmentContent[min] = segmentContent[i];
				segmentStartAddr[min] = segmentStartAddr[i];
				segmentContent[i] = tmpContent;
				segmentStartAddr[i] = tmpAddr;
			}
		}
	}
	public byte[] ConvertHexToBin(){
		if((status != 0) || (segmentNum == 0)){
			return null;
		}
		
		String sHexContent = this.segmentContent[0];

		// Ends are byte addresses, the start plus half the hex length: a segment at 0 with 512 hex
		// characters ends at 256, so a next segment at 0x200 is preceded by 256 bytes of FF.
		int prevEnd = this.segmentStartAddr[0] + (this.segmentContent[0].length() >> 1);
		for(int i = 1; i < segmentNum; i++){
			MyUtil.writeLog("pos = " + prevEnd);
			if(prevEnd < this.segmentStartAddr[i]){
				sHexContent += padding(this.segmentStartAddr[i] - prevEnd);
			}
			sHexContent += this.segmentContent[i];
			prevEnd = this.segmentStartAddr[i] + (this.segmentContent[i].length() >> 1);
		}
		MyUtil.writeLog("sHexContent len = " + sHexContent.length());
		return MyUtil.hexToBin(sHexContent);
	}
	
	private static int writeFile(String sHexContent){
		FileWriter fw;
		try {
			fw = new FileWriter("/mnt/sdcard/newHexFile.txt", false);
			fw.write(sHexContent);
			fw.flush();//刷新该流的缓冲。
		    fw.close();//关闭此流。
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return 0;
	}
	public int getSectionNum(){
		return sectionNum;
	}
	/**
	 * The section arrays stay null and the count stays 0 until a type 1 record has been processed
	 * with a status of 0.
	 */
	public int[] getSectionAddressList(){
		return sectionAddr;
	}
	public String[] getSectionContentList(){
		return sectionContent;
	}
	/**
	 * 根据segmentStartAddr[]，分割成以1024为字节单位的数据、数据段数和段的起始地址
	 */
	private void doCutSegment(){
		if((status != 0) || (segmentNum == 0)){
			return;
		}
		
		int num = 0;
		int index = 0;
		
		//计算文件段数
		for(int i = 0; i < segmentNum; i++){
			// Sections are counted as a ceiling per segment, so none spans two segments: a
			// 2500-byte segment gives 3 sections at base, base+1024 and base+2048, and the last
			// holds 452 bytes.
			int temp_len = segmentContent[i].length() >> 1;
			num += (temp_len / segmentMaxLen);
			if((temp_len % segmentMaxLen) != 0){
				num += 1;
			}
		}
		MyUtil.writeLog("doCutSegment: num = " + num);
		sectionNum = num;
		sectionAddr = new int[num];
		sectionContent = new String[num];
			
		//分段，并保存相应段的开始地址
		for(int i = 0; i < segmentNum; i++){
			int temp_len = segmentContent[i].length() >> 1;
			int temp_num = temp_len / segmentMaxLen;
			if((temp_len % segmentMaxLen) != 0){
				temp_num += 1;
			}
			for(int j = 0; j < temp_num; j++){
				int start = j * segmentMaxLen;
				MyUtil.writeLog("getSegmentInfo: start = " + start);
				sectionAddr[index] = segmentStartAddr[i] + start;
				MyUtil.writeLog("getSegmentInfo: addr = " + sectionAddr[index]);
				// Offsets are in bytes and are doubled for hex indices; the end is clamped to the
				// segment's length for the last, shorter section.
				int end = (start + segmentMaxLen) * 2;
				if(end > segmentContent[i].length()){
					end = segmentContent[i].length();
				}
				MyUtil.writeLog("getSegmentInfo: end = " + end);
				sectionContent[index] = segmentContent[i].substring(start * 2, end);
				index += 1;
			}
		}

	}
}
