/*
 * Restricts any thread named "Script" by turning the overridden checks (sockets, threads, file
 * read, write and delete, native libraries, exec, exit, whole-properties access, factories and
 * most class-loader creation) into a SecurityException via throwException. These overrides do not
 * call the superclass, so threads with any other name pass them unchecked. A thread is judged only
 * by its current name.
 */
package framework;

import java.io.FileDescriptor;
import java.util.Arrays;

public class DVSecurityManager extends SecurityManager {

  public void checkAccept(String host, int port) {
  	if (Thread.currentThread().getName().equals("Script")) 
      throwException();	
  }

  public void checkConnect(String host, int port) {
  	if (Thread.currentThread().getName().equals("Script")) 
      throwException();	
  }

  public void checkConnect(String host, int port, Object context) {
  	if (Thread.currentThread().getName().equals("Script")) 
      throwException();	
  }

  /**
   * Package access and single property reads are never blocked, even for the Script thread; of the
   * class loaders only the JDK's own reflection loader, which the JavaScript engine needs, may be
   * created there.
   */
  public void checkCreateClassLoader() {
  	// getClassContext lists the classes on the current call stack; creation is allowed when that
  	// reflection loader class appears anywhere in it.
  	if (Thread.currentThread().getName().equals("Script") && Arrays.stream(getClassContext())
  	    .noneMatch(c -> c.getName().equals("jdk.internal.reflect.DelegatingClassLoader"))) 
      throwException();	
  }

  public void checkListen(int port) {
  	if (Thread.currentThread().getName().equals("Script")) 
      throwException();	
  }

  /**
   * The runtime asks this before a thread is modified, for example renamed; blocking it keeps a
   * Script thread from renaming itself, which would lift every check here.
   */
  public void checkAccess(Thread t) {
  	if (Thread.currentThread().getName().equals("Script")) 
      throwException();	
  }

  public void checkAccess(ThreadGroup t) {
  	if (Thread.currentThread().getName().equals("Script")) 
      throwException();	
  }
	
  public void checkDelete(String file) {
  	if (Thread.currentThread().getName().equals("Script")) 
      throwException();	
  }

  public void checkLink(String library) {
  	if (Thread.currentThread().getName().equals("Script")) 
      throwException();	
  }
  
  public void checkRead(FileDescriptor fd) {
  	if (Thread.currentThread().getName().equals("Script")) 
      throwException();	
  }

  public void checkRead(String file) {
  	if (Thread.currentThread().getName().equals("Script")) 
      throwException();	
  }

  public void checkRead(String file, Object context) {
  	if (Thread.currentThread().getName().equals("Script")) 
      throwException();	
  }

  public void checkWrite(FileDescriptor fd) {
  	if (Thread.currentThread().getName().equals("Script")) 
      throwException();	
  }

  public void checkWrite(String file) {
  	if (Thread.currentThread().getName().equals("Script")) 
      throwException();	
  }

  public void checkExec(String cmd) {
  	if (Thread.currentThread().getName().equals("Script")) 
      throwException();	
  }

  /**
   * Runtime.exit and System.exit consult this, so script code cannot stop the JVM.
   */
  public void checkExit(int status) {
  	if (Thread.currentThread().getName().equals("Script")) 
      throwException();	
  }
	
  public void checkPackageAccess(String pkg) {
  }

  /**
   * Covers reading or replacing the whole system properties set, unlike single reads, which are
   * let through.
   */
  public void checkPropertiesAccess() {
  	if (Thread.currentThread().getName().equals("Script")) 
      throwException();	
  }

  public void checkPropertyAccess(String prop) {
  }

  public void checkSetFactory() {
  	if (Thread.currentThread().getName().equals("Script")) 
      throwException();	
  }

  /**
   * Throws a SecurityException with no message; each blocking check above ends here.
   */
  void throwException() {    
    throw new SecurityException();
  }
}
