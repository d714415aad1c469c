/* Stand-in for APKEditor's MergerOptions (APKEditor is not served): the options AndroidMerger sets. */
package com.reandroid.apkeditor.merge;

import java.io.File;

public class MergerOptions {
  public File inputFile;
  public File outputFile;
  public boolean cleanMeta;
  public String extractNativeLibs;
}
