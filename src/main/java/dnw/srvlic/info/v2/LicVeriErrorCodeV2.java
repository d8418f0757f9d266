/*
 * Lists the verification outcomes, each with a Chinese and an English message. E0 means success,
 * and E1 through E4 name the failure kinds that LicVerifierV2 returns.
 */
package dnw.srvlic.info.v2;

/**
 * 许可证验证器错误号， V2版本中， LicVerifierV2以错误号的方式进行验证提示。
 */
public enum LicVeriErrorCodeV2 {
	E0("验证通过", "Verify successfully."),
	E1("验证失败，许可证或机器码无效","Verify failed. The license or the server key is invalid."),
	E2("验证失败，许可证与机器码不匹配","Verify failed. The license is mismatched with Server Key."),
	E3("验证失败，许可证与序列号不匹配", "Verify failed. The license is mismatched with Serial Number."),
	E4("验证失败，集群时间不规范", "Verify failed. The cluster time is not legal.");

	/**
	 * Chinese message text, read through getCnValue. The English text is in enValue.
	 */
	private String cnValue;
	private String enValue;

	private LicVeriErrorCodeV2(String cnValue, String enValue){
		this.cnValue = cnValue;
		this.enValue = enValue;
	}
	
	public String getCnValue() {
		return cnValue;
	}

	public String getEnValue() {
		return enValue;
	}
}
