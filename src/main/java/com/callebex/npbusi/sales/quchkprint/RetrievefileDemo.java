/*
 * Downloads the image files of a stored file group into a folder under C:/Temp and prints each on
 * the default printer with a caption. The two-argument downloadFile lists the group through
 * browserFilegroup and keeps image extensions. It checks that each target path stays under the
 * root and creates the folder. It then fetches the file through the three-argument overload, which
 * wraps RecordFileDownloader, and passes it to doImgprint. doImgprint builds a PrinterJob around a
 * printDoc that holds the image and caption.
 */
package com.callebex.npbusi.sales.quchkprint;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.RecordFileDownloader;
import com.callebex.np.gui.ste.RecordfileUploader;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.PageRanges;

public class RetrievefileDemo {
    /**
     * Returns the downloader's result unchanged.
     */
    public boolean downloadFile(String fileGroupID, String fileName, File saveFile) {

        RecordFileDownloader downloader = new RecordFileDownloader();
        boolean rtn = downloader.downloadFile(fileGroupID, fileName, saveFile);
        if (!rtn) {
            return false;
        }
        return true;
    }

    /**
     * The extension test uses the lowercased name, so "A.JPG" matches. Files of other types are
     * skipped. Returns true if any image was printed.
     */
    public boolean downloadFile(String fileGroupId,String text) {
        boolean flag = false;
        RecordfileUploader downloader = new RecordfileUploader();
        DBTableModel dbmodel = downloader.browserFilegroup(fileGroupId);
        for (int i = 0; i < dbmodel.getRowCount(); i++) {
            String filename = dbmodel.getItemValue(i, "filename");
            String temp=filename.toLowerCase();
            if(temp.endsWith(".png")||temp.endsWith(".jpg")||temp.endsWith(".jpeg")||temp.endsWith(".gif")){
                String root="C:/Temp/下载的文件";
                String path=root+File.separator + fileGroupId;
                File file =new File(path);
                File saveFile = new File(file,filename);
                // Compares canonical paths: the group folder must lie under the root and the file
                // inside the folder. A filename such as "../x.png" resolves outside the folder and
                // is skipped.
                if(!isInside(new File(root),file) || !isInside(file,saveFile)){
                    continue;
                }
                if(!file.exists()){
                    file.mkdirs();
                }
                // Appends a fixed text line to the target file before the download and returns the
                // same File object.
                saveFile=writeDealInfo(saveFile,"张三测试用");
                // A failed download skips printing that file and leaves flag as it was.
                if (!downloadFile(fileGroupId, filename, saveFile)) {
                    continue;
                }
                this.doImgprint(saveFile,text);
                flag = true;

            }
        }
        return flag;

    }


    /**
     * Opens the file in append mode and adds content plus CRLF. Errors are printed, not thrown,
     * and the passed file is always returned.
     */
    public File writeDealInfo(File destfile, String content) {
        FileWriter fw;
        try {
            fw = new FileWriter(destfile, true);
            fw.write(content + "\r\n");
            fw.close();
        } catch (Exception e) {
            System.out.println("书写日志发生错误：" + e.toString());
        }
        return destfile;
    }
    protected void doImgprint(File destfile,String text) {
        PrintService pservice = PrintServiceLookup.lookupDefaultPrintService();
        PrinterJob pjob = PrinterJob.getPrinterJob();
        PageFormat pf=pjob.defaultPage();
        try {
            // rethrow lets a checked PrinterException leave this method without a throws clause.
            pjob.setPrintService(pservice);
        } catch (Throwable e) {
            throw rethrow(e);
        }

        printDoc testpageable = new printDoc();
        testpageable.setPrinttext(destfile,text);

        pjob.setPageable(testpageable);
        pjob.setPrintable(testpageable);

        HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
        MediaPrintableArea mpar = new MediaPrintableArea(100, 100, 216, 303,
                MediaPrintableArea.MM);
        attr.add(mpar);
        // 100mm、216mm、303mm 换算成点（1/72 英寸）
        Paper p = new Paper();
        // The Paper repeats the millimetre area in points: 100/25.4*72 = 283.46, 216 gives 612.28,
        // and 303 gives 858.90.
        p.setImageableArea(283.46456692913387, 283.46456692913387, 612.2834645669292, 858.8976377952756);
        p.setSize(612.2834645669292, 858.8976377952756);
        pf.setPaper(p);

        // Requests page 1 only and a single copy.
        attr.add(new PageRanges(1,1));
        attr.add(new Copies(1));
        try {
            pjob.print(attr);
        } catch (Throwable e) {
            // 打印异常原样抛给调用方
            throw rethrow(e);
        }
    }

    /**
     * Appending a separator keeps base "/a/b" from matching "/a/bc/x". An IOException counts as
     * outside.
     */
    private static boolean isInside(File base, File child) {
        try {
            String b = base.getCanonicalPath();
            String c = child.getCanonicalPath();
            String prefix = b.endsWith(File.separator) ? b : b + File.separator;
            return c.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The cast to T is erased, so a checked exception escapes unchecked. The return type lets
     * callers write "throw rethrow(e)", though the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
