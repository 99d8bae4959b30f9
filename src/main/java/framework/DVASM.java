/*
 * Turns the command line into assembly jobs and runs them in parallel. Leading "-x" style options
 * set the input, output, list, macro, architecture and extension locations, and every later
 * argument names one input file. For each input file an .asm input path, an .o output path and an
 * .html list path are appended at the same position of three linked lists. One DVMacros is then
 * built from the macro directories, and up to one DVThread per processor is started, each wrapping
 * a DVDriver. All drivers share the three lists and the single lock and take files from them until
 * the lists run out.
 */
package framework;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class DVASM
{

  public static void main(String[] args)
  {
    
    // A null value means the option was not given; defaults are filled in after option parsing.
    String                    inputDir = null;
    String                    outputDir = null;
    String                    listDir = null;
    String                    archPath = null;
    String                    archExtPath = null;
    // These three lists are parallel: entry n of each belongs to the same input file, and drivers
    // pop one from each together.
    LinkedList<String>        inputFiles = new LinkedList<String>();
    LinkedList<String>        outputFiles = new LinkedList<String>();
    LinkedList<String>        listFiles = new LinkedList<String>();
    // One lock, passed to every driver, guards all three file lists.
    ReentrantLock             fileListLock = new ReentrantLock();
    ArrayList<String>         macroDirs = new ArrayList<String>();
    
    // Upper bound for the number of worker threads, lowered later to the number of input files.
    int processors = Runtime.getRuntime().availableProcessors();

    
    // With no arguments at all, the usage text is printed and the program exits with status 0.
    if (args.length == 0)
    {
      System.err.println("\n"
                       + "  DVASM or DaVinci Assembler\n\n"
                       + "       Invocation is:  java -jar .../.../dvasm.jar OPTIONS INPUT_FILE_NAMES\n\n"
                       + "  These are the arguments\n\n"
                       + "       -i  input directory                         optional        single\n"
                       + "                                                   default to current directory\n"
                       + "       -o  output directory                        optional        single\n"
                       + "                                                   default to input directory\n"
                       + "       -l  output list directory                   optional        single\n"
                       + "                                                   default to output directory\n"
                       + "       -m  macro directory                         optional        multiple\n"
                       + "                                                   default to input directory\n"
                       + "       -a  architecture directory or JAR file      optional        single\n"
                       + "                                                   defaults to this JAR file\n"
                       + "       -x  extension directory or JAR file         optional        single\n"
                       + "                                                   defaults to architectural directory or JAR file\n"
                       + "       input file name                             required        multiples\n"
                       + "                                                   .asm file type need not to be specified\n"
                       + "                                                   these must be the last argument(s)\n\n"
                       + "       File types are:             .asm            input file\n"
                       + "                                   .mac            macros written in JavaScript\n"
                       + "                                   .o              output file\n"
                       + "                                   .html           output list in html format\n\n"
                       + "       Output ELF and LIST file inherit the name from the input file,\n"
                       + "       only the file type changes\n\n"
                       + "       No arguments to get this output\n\n"
                       );
      System.exit(0);
    }
    
    int index;
    // Parsing stops at the first argument not starting with "-", and index keeps that position so
    // the remaining arguments are read as input files; for "-o out a b", index ends at 2.
    argumentParsing: for(index = 0; index < args.length; index++)
    {
      if (!args[index].startsWith("-")) 
        break argumentParsing;
      
      // Only the second character picks the option and it is lowercased, so "-I" and "-i" are the
      // same option.
      String arg = args[index].length() < 2 ? "" : args[index].substring(1, 2).toLowerCase();
      
      String optionValue;
      // A lone "-" or a letter outside "iolaxm" ends the program with status -1.
      if (args[index].length() < 2 || "iolaxm".indexOf(arg) < 0)
      {
        System.err.println("DVASM argument error:  invalid option");
        System.exit(-1);
      }
      // The value is either the next argument ("-o out") or the text glued to the letter
      // ("-oout"); a bare option as the last argument is an error.
      if (args[index].length() == 2)
      {
        if (index == (args.length - 1))
        {
          System.err.println("DVASM argument error:  option with no argument");
          System.exit(-1);
        }
        index++;
        optionValue = args[index];
      }
      else
      {
        optionValue = args[index].substring(2);
      }
  
      switch(arg)
      {
      case "i":
        if (inputDir != null)
        {
          System.err.println("DVASM argument error:  input directory specified more than once");
          System.exit(-1);
        }
        inputDir = optionValue;
        break;
        
      case "o":
        if (outputDir != null)
        {
          System.err.println("DVASM argument error:  output directory specified more than once");
          System.exit(-1);
        }
        outputDir = optionValue;
        break;
        
      case "l":
        if (listDir != null)
        {
          System.err.println("DVASM argument error:  list directory specified more than once");
          System.exit(-1);
        }
        listDir = optionValue;
        break;
        
      case "a":
        if (archPath != null)
        {
          System.err.println("DVASM argument error:  architecture directory/JAR file specified more than once");
          System.exit(-1);
        }
        // The path is made absolute, and anything not ending in ".jar" is taken as a directory and
        // gets a trailing '/', so "arch" becomes "<cwd>/arch/".
        archPath = new File(optionValue).getAbsolutePath();
        if (!archPath.endsWith(".jar")) archPath = archPath + '/';
        break;
        
      case "x":
        if (archExtPath != null)
        {
          System.err.println("DVASM argument error:  architecture extension directory/JAR file specified more than once");
          System.exit(-1);
        }
        archExtPath = new File(optionValue).getAbsolutePath();
        if (!archExtPath.endsWith(".jar")) archExtPath = archExtPath + '/';
        break;
        
      // Only "m" can reach here because the letter was checked above; repeated -m options add
      // further macro directories.
      default:
        macroDirs.add(optionValue);
      }
    }
    
  
    if (inputDir == null)
    {
      // An empty path made absolute gives the current working directory.
      inputDir = new File("").getAbsolutePath();
    }
    
    // This runs after inputDir has its default, so macros default to the input directory.
    if (macroDirs.size() == 0) 
    {
      macroDirs.add(inputDir);
    }
    
    
    // The extension path falls back to the architecture path, which can itself still be null.
    if (archExtPath == null) 
      archExtPath = archPath;
    
    boolean                   haspath = false;
    // Every argument left after the options is one input file.
    for(; index < args.length; index++)
    {
      String                    filePath;
      String                    fileName;
      
      String arg = args[index];
      filePath = Paths.get(arg).toString();
      // A trailing ".asm" is dropped here and added back below, so "foo" and "foo.asm" both give
      // "foo.asm", while "foo.s" gives "foo.s.asm".
      if (arg.endsWith(".asm"))
      {
        filePath = arg.substring(0, arg.length() - 4);
      }
         
      // fileName is the last path element without the extension, for example "foo" from "sub/foo",
      // and names the outputs under -o or -l.
      fileName = Paths.get(filePath).getName(Paths.get(filePath).getNameCount()-1).toString();
      
      haspath |= Paths.get(filePath).isAbsolute() && (inputDir != null);
  
      // Relative input names are resolved against inputDir; absolute names are kept as they are.
      if (!Paths.get(filePath).isAbsolute())
        filePath = Paths.get(inputDir, filePath).toString();
  
      inputFiles.add(filePath + ".asm");
      
      String outFilePath;
      
      // With -o "out", "sub/foo" writes "out/foo.o" and its subdirectory is dropped; without -o
      // the output sits beside the input as "<inputDir>/sub/foo.o".
      if (outputDir != null)
      {
        outFilePath = Paths.get(outputDir, fileName).toString();
      }
      else
      {
        outFilePath = filePath;
      }
 
      outputFiles.add(outFilePath + ".o");  
      
      String listFilePath;
      
      // Without -l, the .html listing goes next to the .o file, with the same base name.
      if (listDir != null)
      {
        listFilePath = Paths.get(listDir, fileName).toString();
      }
      else
      {
        listFilePath = outFilePath;
      }
 
      listFiles.add(listFilePath + ".html");    
      
      
    }
    
    // Options alone with no file names are an error.
    if (inputFiles.size() == 0)
    {
      System.err.println("DVASM error:  No input file(s) specified");
      System.exit(-1);
    }
    

    DVMacros macros;
    
    try
    {
      // A single DVMacros instance is built once and shared by all drivers.
      macros = new DVMacros(macroDirs);
    }
    catch (Exception e)
    {
      System.err.println(DVUtil.formatException("\n*** Error while creating DVMacros class", e) + "\n");
      System.exit(-1);
      // The return after System.exit lets the compiler treat macros as definitely assigned below.
      return;
    }
    

    
    // No more threads than files are started; with 8 processors and 3 files, 3 threads run.
    if (processors > inputFiles.size())
    {
      processors = inputFiles.size();
    }
    
    DVDriver[]        driver = new DVDriver[processors];
    DVThread[]        thread = new DVThread[processors];
    
    for(index = 0; index < processors; index++)
    {
      // Every driver gets the same list objects and lock, so each thread that finishes a file
      // takes the next one still queued.
      driver[index] = new DVDriver(inputFiles, macroDirs, outputFiles, listFiles, archPath, archExtPath, macros, fileListLock);
      thread[index] = new DVThread(driver[index]);
      thread[index].start();
    }
    
    // The main thread waits for every worker; an interrupted join is ignored and the loop moves on
    // to the next thread.
    for(index = 0; index < processors; index++)
    {
      try
      {
        thread[index].join();
      }
      catch (InterruptedException ie)
      {
        // do nothing
      }
    }
  }
}
