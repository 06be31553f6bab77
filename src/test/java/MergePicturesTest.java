import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import processing.core.PApplet;

public class MergePicturesTest {

  // The real file dialog can't be answered from a test: here alone the chosen directory is given.
  public static class Sketch extends merge_pictures {
    String chosen;

    public String[] getDialogAllFilesUrl(String title) {
      return getAllFilesFrom(chosen);
    }
  }

  static File folder(File parent, String name) {
    File f = new File(parent, name);
    f.mkdirs();
    return f;
  }

  static void picture(File f, int w, int h, int... rgb) throws Exception {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int i = 0; i < rgb.length; ++i) {
      img.setRGB(i % w, i / w, rgb[i]);
    }
    ImageIO.write(img, "png", f);
  }

  // Starts the sketch as main does, in sketchFolder, and waits until draw has passed every queued folder.
  static Sketch run(File sketchFolder, String chosen) throws Exception {
    Sketch s = new Sketch();
    s.chosen = chosen;
    PApplet.runSketch(new String[] { "--sketch-path=" + sketchFolder, "merge_pictures" }, s);
    for (int t = 0; t < 600 && s.currentScan <= s.toScan.size(); ++t) {
      Thread.sleep(100);
    }
    s.noLoop();
    assertTrue("draw did not pass the queue", s.currentScan > s.toScan.size());
    return s;
  }

  static String logs(File sketchFolder) throws Exception {
    return String.join("\n", Files.readAllLines(new File(sketchFolder, "logs.txt").toPath()));
  }

  @Test
  public void startScanMergeAndLog() throws Exception {
    File sketchFolder = Files.createTempDirectory("sketch").toFile();
    Files.write(new File(sketchFolder, "params.txt").toPath(), List.of("1"));
    File chosen = Files.createTempDirectory("chosen").toFile();
    File pics = folder(chosen, "pics");
    picture(new File(pics, "a.png"), 2, 1, 0xff0000, 0x00ff00);
    picture(new File(pics, "b.png"), 1, 2, 0x0000ff, 0x000000);
    Files.write(new File(pics, "notes.txt").toPath(), List.of("not a picture"));
    for (String sub : new String[] { "sub1", "sub2" }) {
      picture(new File(folder(pics, sub), "only.png"), 1, 1, 0xffffff);
      folder(new File(pics, sub), "deep");
    }
    File plain = new File(chosen, "plain.txt");
    Files.write(plain.toPath(), List.of("x"));

    Sketch s = run(sketchFolder, chosen.toString());

    assertEquals(1, s.maxRecurs);
    // depth 1: the root, one of its two sub-folders and none of theirs; a plain file queues itself
    assertEquals(3, s.toScan.size());
    assertTrue(s.toScan.contains(pics.toString()) && s.toScan.contains(plain.toString()));
    assertEquals(1, s.toScan.stream().filter(p -> p.matches(".*sub[12]")).count());
    String log = logs(sketchFolder);
    for (String path : s.toScan) {
      assertTrue(log.contains("scanning" + path));
    }

    // two pictures loaded: notes.txt and the sub-folders are left out; a single picture writes nothing
    assertEquals(1, s.generation);
    assertFalse(new File(sketchFolder, "result0000001.png").exists());
    BufferedImage result = ImageIO.read(new File(sketchFolder, "result0000000.png"));
    assertEquals(0x7f007f, result.getRGB(0, 0) & 0xffffff);
    assertEquals(0x007f00, result.getRGB(1599, 899) & 0xffffff);

    // depth -1 has no limit; depth 0 queues the folder alone
    s.toScan.clear();
    s.checkFolder(pics.toString(), -1);
    assertEquals(5, s.toScan.size());
    s.toScan.clear();
    s.checkFolder(pics.toString(), 0);
    assertEquals(List.of(pics.toString()), s.toScan);
  }

  @Test
  public void missingParamsAndCancelledDialog() throws Exception {
    File sketchFolder = Files.createTempDirectory("sketch").toFile();

    Sketch s = run(sketchFolder, null);

    assertEquals(7, s.maxRecurs);
    assertTrue(s.toScan.isEmpty());
    assertTrue(logs(sketchFolder).contains("NullPointerException"));
  }
}
