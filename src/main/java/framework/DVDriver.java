/*
 * Worker that assembles files one at a time. Under the shared lock it pops one entry from each of
 * the three lists and stops once the input list is empty. It parses each file and prepares symbol
 * dependencies. It then repeats evaluation and code generation while code lengths keep changing,
 * writes the ELF bytes if there are no errors, and always writes the HTML listing once parsing has
 * produced statements. The lists, the lock and the macros are shared with other drivers running in
 * other threads.
 */
package framework;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DVDriver implements Runnable
{
  
  public DVDriver(LinkedList<String>        inputFiles,
                  ArrayList<String>         macroDirectories,
                  LinkedList<String>        outputFiles,
                  LinkedList<String>        listFiles,
                  String                    archDirectory,
                  String                    archExtDirectory,
                  DVMacros                  macros,
                  ReentrantLock             fileListLock)
  {
    this.inputFiles = inputFiles;
    this.outputFiles = outputFiles;
    this.macroDirectories = macroDirectories;
    this.archDirectory = archDirectory;
    this.archExtDirectory = archExtDirectory;
    this.listFiles = listFiles;
    this.macros = macros;
    this.fileListLock = fileListLock;
  }
  
  public void run()
  {
    
    while (true)
    {
      
      String                    inputFile;
      String                    outputFile;
      String                    listFile;
      
      DVParseInput              input = null;
      DVStatements              statements;
      
      int tries = 0;
      
      // The empty check and the three pops happen under one lock, so two drivers never take the
      // same file, and the three lists stay aligned.
      fileListLock.lock();
      if (inputFiles.isEmpty())
      {
        fileListLock.unlock();
        return;
      }
      
      inputFile = inputFiles.pop();
      outputFile = outputFiles.pop();
      listFile = listFiles.pop();
      // The lock is released before assembling, so the other drivers can take files in parallel.
      fileListLock.unlock();
      
      long start = System.currentTimeMillis();

      
      try
      {
        input = new DVParseInput(inputFile, macroDirectories, archDirectory, archExtDirectory, macros);
      }
      catch (IOException io)
      {
        System.err.println("\n*** Unable to read input file [" + inputFile + "] - Error: " + io.getMessage());
      }
        
      // A file that cannot be read is skipped with no output and no listing, and the loop takes
      // the next file.
      if (input == null) continue;

      statements = input.parse();
      statements.logMsg(String.format("Parse elapsed time is: %d milliseconds\n", (System.currentTimeMillis() - start)));
      
      long startGen = System.currentTimeMillis();
      
      // Parse results are judged by firstPhaseWarnings; the summary line at the end reports the
      // general warnings count instead.
      if (statements.errors > 0)
      { 
        statements.logMsg("Input parsing completed with errors");
      }
      else if (statements.firstPhaseWarnings > 0)
      {
        statements.logMsg("Input parsing completed with warnings");
      }
      else
      {
        statements.logMsg("Input parsing completed succesfully");
      }
      
      if (statements.errors == 0)
      {
        statements.symbols.setDependencies();
        
        // setDependencies can record new errors, so the count is checked again before the second
        // phase.
        if (statements.errors <= 0)
        {
          statements.logMsg("Dependencies preprocessing completed successfully");
          statements.setSecondPhase();
          
          // Generated code can change instruction lengths, which moves symbol values, so
          // evaluation and generation repeat until changedLengthFlag is clear. There are at most
          // 256 passes, and the ELF is still written after the last one if no error was raised.
          for(int i = 0; i < 256; i++)
          {
            statements.symbols.evaluate();
            
            if (statements.errors > 0)
            {
              statements.logMsg("Dependencies resolution failed due to error(s)");
              break;
            }
            else
            {
              statements.logMsg("Dependencies resolution completed successfully");
            }
        
            statements.genCode();
            
            if (statements.errors > 0)
            { 
              statements.logMsg("Code generation failed due to error(s)");
              break;
            }
            else if (statements.warnings > 0)
            {
              statements.logMsg("Code generation completed with warnings");
            }
            else
            {
              statements.logMsg("Code generation completed successfully");
            }
        
            if (!statements.changedLengthFlag) break;
        
            // Clears second-phase state so the next pass starts from the new lengths.
            statements.resetSecondPhase();
          }
          
          // The ELF file is written only when no pass raised an error.
          if (statements.errors == 0)
          {
              byte[] elfBytes = statements.generateElfBinary();
              
              // try-with-resources closes the stream; a write failure is only logged and the
              // listing is still written.
              try (FileOutputStream fo = new FileOutputStream(new File(outputFile)))
              {
                 fo.write(elfBytes);
              }
              catch (IOException io)
              {
                statements.logMsg("Error writing ELF file [" + outputFile + "] - Error: " + io.toString());
              }
          }
        }
        else
        {
          statements.logMsg("Dependencies preprocessing failed due to error(s)");
        }
      
        // This timing is logged only when parsing had no errors.
        statements.logMsg(String.format("Code generation elapsed time is: %d milliseconds\n", (System.currentTimeMillis() - startGen)));
      }
      
      // The HTML listing is written even when parsing or generation failed, so errors show in it.
      // The listing declares UTF-8 in its head, so it is written in UTF-8.
      try (FileWriter fstream = new FileWriter(listFile, StandardCharsets.UTF_8))
      {
        fstream.write(new DVHtmlListing().getListing(statements));
      }
      catch (IOException io)
      {
        statements.logErr("Error while writing listing file [" + listFile + "] - Error: " + io.toString());
      }
      
      // One summary line per file goes to stderr, with width-3 counts, for example "[  2]
      // warnings".
      System.err.format("    DVASM execution completed with [%3d] warnings and [%3d] errors for input file [%s]\n", statements.warnings, statements.errors, inputFile);

    }

  }
  
  
  private LinkedList<String>                inputFiles;
  private ArrayList<String>                 macroDirectories;
  private LinkedList<String>                outputFiles;
  private LinkedList<String>                listFiles;
  private String                            archDirectory;
  private String                            archExtDirectory;
  private DVMacros                          macros;
  /**
   * Declared as the Lock interface, though the constructor receives the ReentrantLock shared by
   * every driver.
   */
  private Lock                              fileListLock;

    


  
}
