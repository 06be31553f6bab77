import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;

public class merge_pictures extends PApplet {

  ArrayList<String> toScan = new ArrayList();

  String[] logs = new String[10000];
  int logsIndex = 0;

  /*
    merge pictures
   
   Averages the pictures of each scanned folder into one result image.
   "maxRecurs" is read from the first line of params.txt.
   */

  int generation = 0; // number of the next generation ;
  int maxRecurs = 7;

  public void setup() {

    try {
      String[] params = loadStrings("params.txt");

      // If params.txt is missing or unparsable, the default of 7 stays.
      maxRecurs = Integer.parseInt(params[0]);
    }
    catch(Exception e) {
      println(e);
    }


    // Every entry of the chosen file's directory becomes a root; plain files give no sub-folders
    // or pictures.
    String[] folders = getDialogAllFilesUrl("OPEN");

    for (int i = 0; i < folders.length; ++i) {
      checkFolder(folders[i], maxRecurs);
    }
  }


  // recursively adds the folder and its sub-folders to toScan.
  // depth limits both the recursion depth and the number of sub-folders
  // scanned per level; -1 means no limit.
  // ATTENTION, too much folders : will probably get JAVA STACK OVERFLOW ERROR

  public void checkFolder(String path, int depth) {

    println(path);

    saveLogs("scanning" + path);

    toScan.add(path);

    String[] subFolders = getAllFoldersFrom(path);

    if (depth != -1) {
      // With depth 7, up to 7 sub-folders are scanned, each of those up to 6, and so on; depth 0
      // adds the folder itself but no sub-folders.
      for (int i = 0; i < min(subFolders.length, depth); ++i) {
        checkFolder(subFolders[i], depth-1);
      }
    } 
    else {
      for (int i = 0; i < subFolders.length; ++i) {
        checkFolder(subFolders[i], -1);
      }
    }
  }

  public void mergePicturesFrom(String path) {
    String[] pictures = getAllFilesFrom(path);

    int mw = 1600;
    int mh = 900;

    colorMode(RGB);

    long[][] red = new long[mw][mh];
    long[][] green = new long[mw][mh];
    long[][] blue = new long[mw][mh];

    for (int i = 0; i < mw; ++i) {
      for (int j = 0; j < mh; ++j) {
        red[i][j] = 0;
        green[i][j] = 0;
        blue[i][j] = 0;
      }
    }

    int nbMerged = pictures.length;


    for (int i = 0; i < pictures.length; ++i) {
      println(i + " / " + pictures.length);

      try {
        // load image
        PImage pic = loadImage(pictures[i]);

        for (int x = 0; x < mw; ++x) {
          for (int y = 0; y < mh; ++y) {

            // sum the rgb channels of each picture, sampled on a mw x mh grid

            red[x][y] += red(pic.get(floor((float) x*pic.width/mw), floor((float) y*pic.height/mh)));

            green[x][y] += green(pic.get(floor((float) x*pic.width/mw), floor((float) y*pic.height/mh)));

            blue[x][y] += blue(pic.get(floor((float) x*pic.width/mw), floor((float) y*pic.height/mh)));
          }
        }
      }

      // catche excpetion if can't load the image
      catch (Exception e) {
        println(e);
        // Any file that throws while loading or sampling, such as a sub-folder or a non-image, is
        // left out of the divisor.
        --nbMerged; // decrease the number of images merged, so it isn't counted in the average.
      }
    }

    // Only folders where at least two files loaded are saved; a folder with one loadable picture
    // produces no image.
    if (nbMerged > 1) {

      // create the image with the right dimensions
      PImage result =    createImage(mw, mh, RGB);

      // average the channels and fill the result
      for (int i = 0; i < mw; ++i) {
        for (int j = 0; j < mh; ++j) {
          // Each channel adds at most 255 per picture, so the long sums cannot overflow and the
          // average fits 0 to 255.
          red[i][j]/= nbMerged;
          green[i][j]/= nbMerged;
          blue[i][j]/= nbMerged;

          result.set(i, j, color((int)red[i][j], (int)green[i][j], (int)blue[i][j]));
        }
      }  

      // save the image, and increment the generation number.
      result.save("result"+nf(generation++, 7)+".png");
    }
  }


  int currentScan = 0;

  public void draw() {

    if (currentScan < toScan.size()) {
      mergePicturesFrom(toScan.get(currentScan));
    }
    // One folder is merged per frame, in the order setup queued them; the counter keeps rising
    // after the list is done.
    ++currentScan;
  }

  public String[] getAllFoldersFrom(String path) {
    try {
      File f = new File(path);

      File[] list = f.listFiles();
      ArrayList<String> allFolders = new ArrayList();

      for (int i = 0; i < list.length; ++i) {
        if (list[i].isDirectory()) {
          allFolders.add(list[i].toString());
        }
      }
      String[] allFoldersUrl = new String[allFolders.size()];
      for (int i = 0; i < allFoldersUrl.length; ++i) {
        allFoldersUrl[i] = allFolders.get(i);
      }
      return allFoldersUrl;
    }
    catch (Exception e) {
      return new String[0];
    }
  }

  public void saveLogs(String logLn) {
    // The log ring holds the last 10000 lines, and the whole array is rewritten on each call.
    logs[logsIndex++%logs.length] = logLn;
    saveStrings("logs.txt", logs);
  }

  public String[] getDialogAllFilesUrl(String title) {
    Frame parent = new Frame();
    FileDialog fd = new FileDialog(parent, title, FileDialog.LOAD);
    fd.setVisible(true);
    return getAllFilesFrom(fd.getDirectory()); 
  }

  public String[] getAllFilesFrom(String path) {
    try {
      File f = new File(path);

      File[] list = f.listFiles();
      String[] allPicturesUrl = new String[list.length];
      for (int i = 0; i < list.length; ++i) {
        allPicturesUrl[i] = list[i].toString();
      }
      return allPicturesUrl;
    }
    catch (Exception e) {
      saveLogs(e.toString());
      return new String[0];
    }
  }

  public static void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "merge_pictures" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
