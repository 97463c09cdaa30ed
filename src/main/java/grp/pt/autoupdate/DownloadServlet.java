/*
 * Serves update files over HTTP with byte-range support and publishes a text manifest of the files
 * under the web root's "update" folder. init merges the manifest saved by the previous run with a
 * fresh scan of that folder, caches the result under "updateInfo" and writes it back to disk.
 * doGet dispatches on the "isNewUpdate" header: when it is "1", a HEAD request gets a probe reply,
 * a "bytes=1-" range gets the cached manifest, and anything else is a file download; without that
 * header every request is a file download. Manifest lines hold six '#'-separated fields and are
 * joined by CRLF.
 */
package grp.pt.autoupdate;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadServlet extends HttpServlet {

	private static final long serialVersionUID = -3651372612241522811L;
	private static final String updateTxt="updateFileVersion.txt" ;
	private static final String updateFold="update" ;
	/**
	 * Filled by checkPath during init; each call appends and nothing here clears it.
	 */
	private List<FileVersion> fileVersionList = new ArrayList<FileVersion>() ;
	

	/**
	 * This is the default constructor
	 */
	public DownloadServlet() {
		super();
	}

	/**
	 * Destroy the servlet.<br>
	 */
	public void destroy() {
		super.destroy();
	}

	/**
	 * The doGet method of the servlet. <br>
	 * This method is called when a form has its tag value method equals to get.
	 * 
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws ServletException
	 *             if an error occurred
	 * @throws IOException
	 *             if an error occurred
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		//是否是自动更新请求
		if(request.getHeader("isNewUpdate")!=null&&request.getHeader("isNewUpdate").equals("1")){
			long start = -1 ;
			long end = -1 ;
			String fileName=getFileName(request) ;
			if(request.getMethod().equalsIgnoreCase("HEAD")){
				testConnect(response) ;
			}else{
				String range = request.getHeader("range") ;
				// "bytes=1-" is checked before general range parsing, so a manifest request never
				// reaches doDownloadFile.
				if("bytes=1-".equals(range)){
					this.loadUpdateInfo(response) ;
				}else{
					if(range!=null && !range.trim().equalsIgnoreCase("")){
						// Worked example: "bytes=100-199" becomes ["100","199"], so start=100 and
						// end=199. "bytes=100-" splits to ["100"] because split drops the trailing
						// empty string, leaving end at -1 (to end of file). For "bytes=-500",
						// parsing "" throws, so both stay -1 and the whole file is sent.
						range = range.substring(range.indexOf('=') + 1);
						String[] strs = range.split("-");
						
						if(strs.length == 1){
							try{
								start = Long.parseLong(strs[0]);
							}catch(Exception e){ }
						}
						if(strs.length == 2){
							try{
								start = Long.parseLong(strs[0]);
								end = Long.parseLong(strs[1]);
							}catch(Exception e){ }
						}
					}
					this.doDownloadFile(fileName, start ,end ,response) ;
				}
			}
		}else{
			// Same range parsing as above; values left at -1 mean "unset" to doDownloadFile.
			long start = -1 ;
			long end = -1 ;
			String fileName=getFileName(request) ;
			String range = request.getHeader("range") ;
			if(range!=null && !range.trim().equalsIgnoreCase("")){
				range = range.substring(range.indexOf('=') + 1);
				String[] strs = range.split("-");
				
				if(strs.length == 1){
					try{
						start = Long.parseLong(strs[0]);
					}catch(Exception e){ }
				}
				if(strs.length == 2){
					try{
						start = Long.parseLong(strs[0]);
						end = Long.parseLong(strs[1]);
					}catch(Exception e){ }
				}
			}
			this.doDownloadFile(fileName, start ,end ,response) ;
		}
	}

	/**
	 * The doPost method of the servlet. <br>
	 * This method is called when a form has its tag value method equals to post.
	 * 
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws ServletException
	 *             if an error occurred
	 * @throws IOException
	 *             if an error occurred
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		doGet(request, response) ;
	}

	/**
	 * Initialization of the servlet. <br>
	 * 
	 * @throws ServletException
	 *             if an error occurs
	 */
	//更新缓存中的更新信息
	public void init() throws ServletException {
		List<FileVersion> finalList = new ArrayList<FileVersion>() ;
		String fileStr = null ;
		//从系统文件中读取本地更新信息
		fileStr=readTxtFile(updateTxt) ;
		// stringToList returns an empty list for null, so a missing manifest file behaves like an
		// empty one.
		List<FileVersion> oldFileList=stringToList(fileStr) ;
		//计算文件列表
		String filePath=super.getServletConfig().getServletContext().getRealPath("/") ;//获得项目的物理路径
		// Avoids a doubled separator when the real path already ends with one.
		if(filePath.endsWith(File.separator)){
			checkPath(filePath+updateFold) ;
			System.out.println("检测路径"+filePath+updateFold+" 下的所有文件");
		}else{
			checkPath(filePath+File.separator+updateFold) ;
			System.out.println("检测路径"+filePath+File.separator+updateFold+" 下的所有文件");
		}
		List<FileVersion> newFileList=fileVersionList ;
		if(newFileList!=null&&newFileList.size()>0){
			if(oldFileList!=null&&oldFileList.size()>0){
				//如果旧更新信息中有新更新信息中没有的文件信息，则删除文件
				for (int i=0 ; i < oldFileList.size() ; i++){
					int isDelete=1 ;
					for (int j = 0 ; j < newFileList.size() ; j++){
						if(oldFileList.get(i).getFilePath().equals(newFileList.get(j).getFilePath())){
							isDelete=0 ;
							break ;
						}
					}
					if(isDelete==1){
						FileVersion fileVersion=(FileVersion) (oldFileList.get(i)).clone();
						fileVersion.setAction(0) ;
						finalList.add(fileVersion) ;
					}
				}
				finalList.addAll(newFileList) ;
			}else{
				// No previous manifest: the final list is the same object as fileVersionList.
				finalList = newFileList ;
			}
		}else{
			// Nothing found in the folder now, so every previously listed file is marked with
			// action 0.
			if(oldFileList!=null&&oldFileList.size()>0){
				for (int i=0 ; i < oldFileList.size() ; i++){
					FileVersion fileVersion=(FileVersion) (oldFileList.get(i)).clone();
					fileVersion.setAction(0) ;
					finalList.add(fileVersion) ;
				}
			}
		}
		String finalStr = listToString(finalList) ;
		// An empty result leaves the cache unset and the file untouched, so loadUpdateInfo then
		// sends an empty body.
		if (finalStr!=null&&!finalStr.equals("")){
			CacheManage.putLocalCache("updateInfo", finalStr) ;
		}
		if (finalStr!=null&&!finalStr.equals("")){
			//写入系统文件
			writeTxtFile(finalStr) ;
		}
	}
	/**
	 * 读取本地更新信息
	 */
	public String readTxtFile(String filePath){
		// The file read is always the web root joined with updateTxt.
		String serverPath = super.getServletConfig().getServletContext().getRealPath("/") ;
		InputStreamReader read = null;
        try {
            File file=new File(serverPath+updateTxt);
            if(file.isFile()&&file.exists()){
            	read = new InputStreamReader(new FileInputStream(file));
                BufferedReader bufferedReader = new BufferedReader(read);
                String finalStr="" ;
                String lineTxt = null;  
                while((lineTxt = bufferedReader.readLine()) != null){
                	// Lines are rejoined with CRLF so stringToList's split works whatever line
                	// endings the file had. Example: lines "x","y" give "x\r\ny\r\n", trimmed to
                	// "x\r\ny".
                	finalStr =finalStr+lineTxt+"\r\n" ;
                }
                //去掉最后的回车符号
                if(finalStr==null||finalStr.equals("")){
    				return  finalStr;
    			}else{
    				return finalStr.substring(0, finalStr.length()-2);
    			}
            }else{
            	System.out.println("找不到指定的文件————"+updateTxt);
            	return null ;
            }
        } catch (Exception e) {
        	System.out.println("读取文件内容出错");
            e.printStackTrace();
        } finally {
        	if(read!=null){
        		try {
        			read.close();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
        }
        // Reached only after an exception, so a read error looks the same to callers as a missing
        // file.
        return null ;
	}
	/**
	 * 写入本地更新信息
	 */
	public void writeTxtFile(String finalStr){
		String serverPath = super.getServletConfig().getServletContext().getRealPath("/") ;
		File f = new File(serverPath+updateTxt);
		if(f.exists()){
			f.delete() ;
		}
		BufferedWriter output;
		try {
			// FileWriter and the InputStreamReader in readTxtFile both use the platform default
			// charset, so the two stay consistent on one machine.
			output = new BufferedWriter(new FileWriter(f));
			output.write(finalStr);
			output.close();  
		} catch (IOException e) {
			e.printStackTrace();
		}
		    
	}
	/**
	 * 测试连接是否正常
	 */
	private void testConnect(HttpServletResponse response) throws IOException {
		try {
			// Connection probe: only headers declaring a one-byte plain-text body are sent before
			// the stream is closed.
			response.setContentType("text/plain");
			response.addHeader("Content-Length", "1");
			response.setContentLength(1);
			response.flushBuffer();
		} finally {
			response.getOutputStream().close();
		}
	}
	/**
	 * 断点续传下载
	 */
	private void doDownloadFile(String fileName,long start ,long end,HttpServletResponse response) throws IOException {
		OutputStream out = null ;
		FileInputStream fin = null ;
		try {
			response.setContentType("text/plain");
			File downloadFile = new File(fileName) ;
			out = response.getOutputStream();
			// A file is served only if it exists and resolves inside the web root outside WEB-INF
			// and META-INF; otherwise a text message is written and Last-Modified is 0.
			boolean available = downloadFile.exists() && isInsideWebRoot(downloadFile) ;
			response.addDateHeader("Last-Modified", available ? downloadFile.lastModified() : 0L);
			if(available){
				fin = new FileInputStream(downloadFile) ;
				// Unset bounds default to the whole file, and end is clamped to the last byte.
				// Example: a 1000-byte file with range 900-2000 gives end 999 and 100 bytes sent.
				if(start==-1){
					start=0;
				}
				if(end==-1){
					end=downloadFile.length()-1 ;
				}
				long limitSize=downloadFile.length()-1;
				if(end> limitSize ){
					end= limitSize;
				}
				fin.skip(start) ;
				long allbytes = end - start + 1 ;
				response.addHeader("Content-Length", String.valueOf(allbytes));
				long readbytes = 0 ;
				int ret = 0 ;
				byte[] buffer = new byte[256];
				// Reads in 256-byte chunks; the final chunk is sized to the remainder so nothing
				// past end is read. readbytes adds the actual count returned, and hitting end of
				// file stops the loop early.
				while( (allbytes - readbytes) > 0){
					if( (allbytes - readbytes) >= 256    ){
						ret = fin.read(buffer) ;
						if(ret==-1){
							break ;
						}
						out.write(buffer, 0, ret) ;
					}else{
						byte[] lastBuffer = new byte[(int) (allbytes - readbytes) ];
						ret = fin.read(lastBuffer) ;
						if(ret==-1){
							break ;
						}
						out.write(lastBuffer, 0, ret) ;
					}
					readbytes+= ret ;
				}
			}else{
				System.out.println("********************************************************************");
				System.out.println("**************请勿在服务器运行时更改update目录下文件！****************");
				System.out.println("********************************************************************");
				out.write(("The file \""+fileName+"\" is not exists.").getBytes());
			}
			out.flush();
		}finally{
			if(fin!=null){
				fin.close();
			}
			if(out!=null){
				out.close() ;
			}
		}
	}
	/**
	 * 判断文件是否位于项目目录下（不含WEB-INF与META-INF）
	 */
	private boolean isInsideWebRoot(File file) throws IOException {
		String rootPath = super.getServletConfig().getServletContext().getRealPath("/") ;
		if(rootPath==null){
			return false ;
		}
		// Canonical paths resolve ".." and symbolic links before comparison.
		File root = new File(rootPath).getCanonicalFile() ;
		File current = file.getCanonicalFile() ;
		// Walks up until the component whose parent is the root; that top-level name decides.
		// Example: root/update/a.jar passes via "update"; root/WEB-INF/web.xml fails; a path
		// outside the root runs out of parents and fails.
		while(current!=null){
			File parent = current.getParentFile() ;
			if(root.equals(parent)){
				String name = current.getName() ;
				return !name.equalsIgnoreCase("WEB-INF") && !name.equalsIgnoreCase("META-INF") ;
			}
			current = parent ;
		}
		return false ;
	}
	/**
	 * 获取客户端请求的文件名与路径（相对部分）
	 */
	private String getFileName(HttpServletRequest request){
		String fileName = request.getRequestURI() ;
		try {
			// URLDecoder also turns '+' into a space.
			fileName = URLDecoder.decode(fileName, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String path=request.getContextPath();
		// Example: context "/app" and URI "/app/update/a%20b.jar" give "/update/a b.jar", which
		// getRealPath maps to a disk path.
		fileName=fileName.substring(path.length()) ;
		String realPath = request.getSession().getServletContext().getRealPath(fileName) ;
		System.out.println("下载文件"+realPath);
		return realPath ;
	}
	/**
	 * 取出缓存中的更新信息
	 */
	private void loadUpdateInfo(HttpServletResponse response) throws IOException{
		String listString=(String) CacheManage.getLocalCache("updateInfo") ;
		OutputStream out = null ;
		
		try {
			response.setContentType("text/plain;charset=utf-8") ;
			out = response.getOutputStream();
			// The cached manifest is sent as UTF-8; with no cached value the body is empty.
			if(listString!=null&&!listString.equals("")){
				out.write(listString.getBytes("UTF-8")) ;
			}
			out.flush();
		}finally{
			if(out!=null){
				out.close() ;
			}
		}
	}
	/**
	 * FileVersion List转换成String
	 */
	public String listToString(List<FileVersion>  fileList){
		// Field order name#action#version#path#size#md5 must match what stringToList reads back; a
		// null or empty list yields "".
		String str="" ;
		if(fileList!=null&&fileList.size()!=0){
			for (int i=0;i<fileList.size()-1;i++){
				FileVersion fileVersion=fileList.get(i) ;
				str=str+fileVersion.getFileName()+"#"+fileVersion.getAction()+"#"+fileVersion.getVersion()+"#"+fileVersion.getFilePath()+"#"+fileVersion.getFileSize()+"#"+fileVersion.getFileMD5()+"\r\n" ;
			}
			//最后一条不加回车换行符
			FileVersion lastVersion=fileList.get(fileList.size()-1) ;
			str=str+lastVersion.getFileName()+"#"+lastVersion.getAction()+"#"+lastVersion.getVersion()+"#"+lastVersion.getFilePath()+"#"+lastVersion.getFileSize()+"#"+lastVersion.getFileMD5() ;
		}
		return str ;
	}
	/**
	 * String转换成FileVersion List
	 */
	public List<FileVersion> stringToList(String fileStr){
		List<FileVersion> fileList = new ArrayList<FileVersion>();
		if (fileStr!=null&&!fileStr.equals("")){
			// Each line needs six '#' fields with a numeric action and size; a short line or a
			// non-number throws an exception, which propagates out of init.
			String strArr[] =fileStr.split("\r\n" );
			for (int i=0 ; i< strArr.length ; i++){
				String[] fileArr=null ;
				fileArr=strArr[i].split("#") ;
				FileVersion fileVersion = new FileVersion() ;
				fileVersion.setFileName(fileArr[0]);
				fileVersion.setAction(Integer.parseInt(fileArr[1]));
				fileVersion.setVersion(fileArr[2]);
				fileVersion.setFilePath(fileArr[3]);
				fileVersion.setFileSize(Long.parseLong(fileArr[4]));
				fileVersion.setFileMD5(fileArr[5]) ;
				fileList.add(fileVersion) ;
			}
		}
		return fileList ;
	}
	/**********************************以下方法用于遍历文件**************************************/  
	public void checkPath(String path) {  
		// Depth-first walk; each non-directory becomes one entry, and a path that does not exist
		// adds nothing.
		File rootDir = new File(path);  
		if (rootDir.exists()) {  
			if (!rootDir.isDirectory()) {	
				FileVersion fileVersion = fileToFileVersion(rootDir) ;
				this.fileVersionList.add(fileVersion) ;
			} else {  
				String[] fileList = rootDir.list();  
				for (int i = 0; i < fileList.length; i++) {  
					path = rootDir.getAbsolutePath() + File.separator + fileList[i] ;  
					checkPath(path);  
				}  
			}  
		}    
	}  
	public FileVersion fileToFileVersion(File file){
		FileVersion fileVersion = new FileVersion() ;
		String filePath=super.getServletConfig().getServletContext().getRealPath("/")+updateFold+"/" ;
		String str = file.getPath() ;
		// The prefix is cut by length. Example: root "/srv/app/" and file
		// "/srv/app/update/lib/a.jar" give "lib/a.jar". With root "/srv/app" the prefix
		// "/srv/appupdate/" is one character shorter, leaving "/lib/a.jar", whose leading
		// separator is then stripped.
		str=str.substring(filePath.length()) ;
		if(str.startsWith(File.separator)){
			str=str.substring(1, str.length()) ;
		}
		fileVersion.setFilePath(str);
		fileVersion.setFileName(file.getName());
		fileVersion.setFileSize(file.length());
		// Action 1 marks a file present in the current scan; init uses 0 for files that are gone.
		fileVersion.setAction(1);
		fileVersion.setFileMD5(FileMD5Util.getFileMD5(file)) ;
		return fileVersion ;
	}
}
