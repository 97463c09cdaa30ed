/*
 * Mutable bean for one update entry: file name, action flag, version, path, size and MD5 digest.
 * Its clone gives a field-by-field copy.
 */
package grp.pt.autoupdate;

/**
 * 更新文件信息，action：1 文件存在，0 客户端删除该文件
 */
public class FileVersion implements Cloneable {
	private String fileName ;
	private int action ;
	private String version ;
	private String filePath ;
	private long fileSize ;
	private String fileMD5 ;

	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public int getAction() {
		return action;
	}
	public void setAction(int action) {
		this.action = action;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public long getFileSize() {
		return fileSize;
	}
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	public String getFileMD5() {
		return fileMD5;
	}
	public void setFileMD5(String fileMD5) {
		this.fileMD5 = fileMD5;
	}
	/**
	 * super.clone copies every field shallowly; since all fields are Strings or primitives, the
	 * copy's setters never affect the original.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Unreachable in practice because the class implements Cloneable, so the checked
			// exception is turned into an error instead of being declared.
			throw new AssertionError(e);
		}
	}
}
