/*
 * Stand-in for APKEditor's Merger (not served): a plain merge of a bundle's split APKs into one APK
 * of base.apk's entries, then the splits' others, without old signature files. It merges no
 * resource tables and edits no manifest.
 */
package com.reandroid.apkeditor.merge;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Merger {
  private final MergerOptions options;
  public Merger(MergerOptions options) { this.options = options; }

  /** Writes nothing when the bundle holds no APK. */
  public void runCommand() throws IOException {
    List<byte[]> apks = new ArrayList<>();
    try (ZipFile bundle = new ZipFile(options.inputFile)) {
      for (ZipEntry e : Collections.list(bundle.entries())) if (e.getName().endsWith(".apk"))
        apks.add(e.getName().equals("base.apk") ? 0 : apks.size(), bundle.getInputStream(e).readAllBytes());
    }
    if (apks.isEmpty()) return;
    Set<String> seen = new HashSet<>();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(options.outputFile))) {
      for (byte[] apk : apks) try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(apk))) {
        for (ZipEntry e; (e = in.getNextEntry()) != null; )
          if (!e.isDirectory() && !e.getName().matches("META-INF/[^/]*\\.(SF|RSA|DSA|EC|MF)") && seen.add(e.getName())) { out.putNextEntry(new ZipEntry(e.getName())); in.transferTo(out); }
      }
    }
  }
}
