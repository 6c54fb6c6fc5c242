/*
 * Fetches a fixed web page as plain text, writes that text to parse.txt, reads it back through a
 * memory-mapped decode and hands each run ending in "com" to SendMail. main reads the flags,
 * builds one instance holding the page address, calls extractStrings for the text, then scans the
 * reread file with a regex. The file is deleted only if the scan finishes without an exception.
 */
package birthday;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.beans.StringBean;
import org.htmlparser.util.ParserException;

public class BirthdayMessageSender  {

	  private String resource;

	  public BirthdayMessageSender (String resource) {
	    this.resource = resource;
	  }

	  /**
	   * Maps the whole file read-only and decodes it as ISO-8859-1, so each byte becomes exactly
	   * one char; the decoded CharBuffer is a separate buffer, so closing the stream afterwards
	   * leaves it readable.
	   */
	  public static CharSequence fromFile(String filename) throws IOException {

	        FileInputStream fis = new FileInputStream(filename);
	        FileChannel fc = fis.getChannel();
	        MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
	        Charset cs = Charset.forName("8859_1");
	        CharsetDecoder cd = cs.newDecoder();
	        CharBuffer cb = cd.decode(bb);
	        fis.close();

	        return cb;

	    }

	  /**
	   * StringBean fetches the address given to the constructor and returns the page's visible
	   * text; with link true, link targets are included, and collapse merges runs of whitespace.
	   */
	  public String extractStrings (
	    boolean link)
	    throws ParserException {

	    String ret;
	    StringBean sb;

	    ret = null;
	    sb = new StringBean ();
	    sb.setLinks (link);
	    sb.setCollapse (true);
	    
	    
	    sb.setURL (resource);
	    ret = sb.getStrings ();
	    return (ret);
	  }

	  public static void main (String[] args) throws IOException  {

	    boolean link;
	    String resource;
	    

	    resource = null;
	    link = false;
	    
	    // Any argument other than -links sets resource to the fixed page address, and only the
	    // first such argument does so; the argument's own text is never read, so with only -links
	    // or no arguments the usage line is printed.
	    for (int i = 0; i < args.length; i++) {
	      if (args[i].equalsIgnoreCase ("-links"))
	        link = true;
	      else {
	        if (null == resource) {
	          resource = "http://intranet-tools.example:7998/birthday/birthday_index.asp";
	        }
	      }
	    }
	    if (null != resource) {
	      BirthdayMessageSender app = new BirthdayMessageSender (resource);
	      try {
	    	  System.out.println("About to retrieve");
	        String str = app.extractStrings (link);
	        try
	        {
	        	File file = new File("parse.txt");
	        	
	          // The text passes through a file so that fromFile can map it; close must come before
	          // the read so every written char is flushed to disk.
	          FileWriter fw = new FileWriter(file);
	          fw.write(str);
	          fw.close();
	           
	                CharSequence cs = fromFile(file.getPath());
	                // each match up to a "com" is taken as a recipient address
	                Pattern pattern = Pattern.compile("[^\\s<]*com");
	                Matcher m = pattern.matcher(cs);
	                String grp;
	                // Spaces and "<" (which opens a -links target) end a word; each match runs from a
	                // word's start to the last "com" in it, and words without one yield nothing.
	                while(m.find()){
	                	grp = m.group();
	                	// Each match sends a full mail from inside the SendMail constructor; the
	                	// failures it catches are only printed, so the loop goes on to the next
	                	// match.
	                	new SendMail(grp);
	                	System.out.println(grp);
	                	
	                }
	                file.delete();
	        }
	        catch(Exception e)
	        {
	        	// Any failure in this block, including one thrown out of SendMail, skips the
	        	// delete and leaves parse.txt on disk.
	        	System.out.println(e);
	        }

	      } catch (ParserException pe) {
	        System.out.println (pe.toString ());
	      }
	    } else
	      System.out.println ("Usage: java -classpath BirthdayMessageSender http://intranet-tools.example:7998/birthday/birthday_index.asp" + " ");
	  }
}
