/*
 * Acts as a one-page Pageable and Printable. setPrinttext stores the image file and caption. print
 * draws the caption at (30,50) and the image scaled into an A4-sized area, and getPageFormat
 * supplies a printPage.
 */
package com.callebex.npbusi.sales.quchkprint;

import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

// 打印页面
public class printDoc implements Pageable, Printable {
    private File imageFile=null;
    private String text="";

    /**
     * Rereads the image on each call and returns PAGE_EXISTS for any pageIndex. If reading fails,
     * the stack trace is printed and the page is still reported.
     */
    public int print(Graphics g, PageFormat pf, int pageIndex) {

        Frame f = new Frame();
        BufferedImage bi = null;
        try {
            bi = ImageIO.read(imageFile);
            Graphics2D g2 = (Graphics2D)g;
            Font f_20 = new Font("Dialog",Font.PLAIN,9);
            g2.setFont(f_20);
            g2.drawString(text,30,50);

            // Converts A4 from millimetres to points: 210/25.4*72 is about 595.3, giving a width
            // of 595-6 = 589, and 297 gives 841-6 = 835.
            Double PW= new Double(210);
            Double PH= new Double(297);
            PW=PW/25.4*72;
            PH=PH/25.4*72;
            Rectangle rect = new Rectangle();
            rect.x=3;
            rect.y=3;
            rect.width=PW.intValue()-6;
            rect.height=PH.intValue()-6;

            int wi = bi.getWidth();
            int he = bi.getHeight();
            // Scales so the image fills the area minus margins. For a 1000-pixel-wide image, sx =
            // (589-30)/1000 = 0.559. The draw offset (30,80) is scaled too.
            double sx=((rect.width-30)/(double)(wi));
            double sy=((rect.height-60)/(double)(he));

            Graphics2D g3d = (Graphics2D)g2.create(rect.x,rect.y,rect.width,rect.height);
            g3d.scale(sx,sy);
            g3d.setFont(f_20);
            g3d.drawImage(bi,30,80,null);

            g3d.dispose();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return PAGE_EXISTS;
    }

    public int getNumberOfPages() {
        return 1;
    }

    public PageFormat getPageFormat(int pageIndex) {
        System.out.println("TestPrintDoc getPageFormat");
        return new printPage();
    }

    public Printable getPrintable(int pageIndex) {
        return this;
    }
    public void setPrinttext(File file,String in){
        imageFile=file;
        text =in ;
    }
}
