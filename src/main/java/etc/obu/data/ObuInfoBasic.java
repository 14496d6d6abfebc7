package etc.obu.data;

/**
 * OBU基本信息
 */
public class ObuInfoBasic {
	public String verno;	/* 版本号 */
	public int vernolen;
	public String agreeno;	/* 合同序列号 */
	public int agreelen;
	/**
	 * This defaults to 0, so an unset object reads as not removed.
	 */
	public int state;		/* 拆卸状态 0：未拆卸 1：已拆卸 */
}
