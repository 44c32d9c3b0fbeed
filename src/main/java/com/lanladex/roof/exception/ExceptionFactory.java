/*
 * Translates a numeric error code into a fresh instance of the matching RoofException subclass.
 * Codes are grouped in blocks of related values, and each block's exceptions come from one
 * package: welcome setup, NAS configuration, NAS authentication, NAS registration, authentication,
 * file I/O, and this package's own general errors. Any code not listed produces an
 * UnknownErrorException that carries the code.
 */
package com.lanladex.roof.exception;

import com.lanladex.roof.authentication.exceptions.AuthenticationErrorException;
import com.lanladex.roof.authentication.exceptions.NotAllowedException;
import com.lanladex.roof.authentication.exceptions.PasswordChipheringErrorException;
import com.lanladex.roof.fileio.exceptions.AccessDeniedException;
import com.lanladex.roof.fileio.exceptions.DoesNotExistException;
import com.lanladex.roof.fileio.exceptions.EndOfFileException;
import com.lanladex.roof.fileio.exceptions.FileIODefaultErrorException;
import com.lanladex.roof.fileio.exceptions.FileIOUnavailableException;
import com.lanladex.roof.fileio.exceptions.InvalidHandleException;
import com.lanladex.roof.fileio.exceptions.InvalidNameException;
import com.lanladex.roof.fileio.exceptions.InvalidPathException;
import com.lanladex.roof.fileio.exceptions.InvalidTypeException;
import com.lanladex.roof.fileio.exceptions.NoMoreHandlesException;
import com.lanladex.roof.fileio.exceptions.NoNextException;
import com.lanladex.roof.fileio.exceptions.RootReachedException;
import com.lanladex.roof.fileio.exceptions.WrongURIException;
import com.lanladex.roof.nas_authentication.exceptions.CommunicationErrorException;
import com.lanladex.roof.nas_authentication.exceptions.UnknownTokenException;
import com.lanladex.roof.nas_config.exceptions.GroupNotFoundException;
import com.lanladex.roof.nas_config.exceptions.ShareNameExceptionException;
import com.lanladex.roof.nas_config.exceptions.ShareNotFoundException;
import com.lanladex.roof.nas_config.exceptions.UserNameExceptionException;
import com.lanladex.roof.nas_config.exceptions.UserNotFoundException;
import com.lanladex.roof.nas_registration.exceptions.RegistrationBufferTooSmallException;
import com.lanladex.roof.nas_registration.exceptions.RegistrationCertificateErrorException;
import com.lanladex.roof.nas_registration.exceptions.RegistrationClientIsBusyException;
import com.lanladex.roof.nas_registration.exceptions.RegistrationConnectionErrorException;
import com.lanladex.roof.nas_registration.exceptions.RegistrationConnectionTimeoutException;
import com.lanladex.roof.nas_registration.exceptions.RegistrationDataIntegrityCheckFailedException;
import com.lanladex.roof.nas_registration.exceptions.RegistrationExpiredCertificateException;
import com.lanladex.roof.nas_registration.exceptions.RegistrationHeaderIntegrityCheckFailedException;
import com.lanladex.roof.nas_registration.exceptions.RegistrationInvalidCertificateException;
import com.lanladex.roof.nas_registration.exceptions.RegistrationInvalidSignatureException;
import com.lanladex.roof.nas_registration.exceptions.RegistrationMessageMismatchException;
import com.lanladex.roof.nas_registration.exceptions.RegistrationRMIErrorException;
import com.lanladex.roof.nas_registration.exceptions.RegistrationRevokedCertificateException;
import com.lanladex.roof.nas_registration.exceptions.RegistrationSequenceMismatchException;
import com.lanladex.roof.nas_registration.exceptions.RegistrationTLVErrorException;
import com.lanladex.roof.nas_registration.exceptions.RegistrationUnknonwnCertificateException;
import com.lanladex.roof.nas_registration.exceptions.RegistrationUnknownDeviceException;
import com.lanladex.roof.welcomexp.exceptions.InDHCPErrorException;
import com.lanladex.roof.welcomexp.exceptions.WelcomeAlreadyDoneException;
import com.lanladex.roof.welcomexp.exceptions.WelcomeShareCreationFailedException;
import com.lanladex.roof.welcomexp.exceptions.WelcomeUserCreationFailedException;

/**
 * Exceptions factory.
 * This class allows to create a RoofException object from the error code
 * 
 */
public class ExceptionFactory {

  /**
   * Every branch assigns c, so the method never returns null, and it builds a new object on each
   * call. Example: createFromCode(4006) returns a new DoesNotExistException, while
   * createFromCode(0) matches no case and falls to the default.
   */
  public static RoofException createFromCode(int code) {
    RoofException c;
    switch(code) {
    // The code -1 maps to UnknownErrorException built without arguments, unlike the default
    // branch, which passes the unmatched code to its constructor.
    case -1: c = new UnknownErrorException(); break;
      
    // Codes 1001 to 1004 come from the welcomexp exceptions package.
    case 1001: c = new WelcomeAlreadyDoneException(); break;
    case 1002: c = new WelcomeUserCreationFailedException(); break;
    case 1003: c = new WelcomeShareCreationFailedException(); break;
    case 1004: c = new InDHCPErrorException(); break;

    // The 2000 block is split: 2001 to 2005 map to nas_config exceptions, 2501 and 2502 map to
    // nas_authentication, and 2551 to 2567 map to nas_registration. The sub-block a code falls in
    // decides which package's exception it becomes.
    case 2001: c = new UserNameExceptionException(); break;
    case 2002: c = new UserNotFoundException(); break;
    case 2003: c = new ShareNameExceptionException(); break;
    case 2004: c = new ShareNotFoundException(); break;
    case 2005: c = new GroupNotFoundException(); break;

    case 2501: c = new UnknownTokenException(); break;
    case 2502: c = new CommunicationErrorException(); break;

    // Registration codes run from 2551 to 2567 with no gaps; 2568 or any other value past that
    // reaches the default branch.
    case 2551: c = new RegistrationConnectionErrorException(); break;
    case 2552: c = new RegistrationConnectionTimeoutException(); break;
    case 2553: c = new RegistrationBufferTooSmallException(); break;
    case 2554: c = new RegistrationHeaderIntegrityCheckFailedException(); break;
    case 2555: c = new RegistrationDataIntegrityCheckFailedException(); break;
    case 2556: c = new RegistrationSequenceMismatchException(); break;
    case 2557: c = new RegistrationRMIErrorException(); break;
    case 2558: c = new RegistrationMessageMismatchException(); break;
    case 2559: c = new RegistrationClientIsBusyException(); break;
    case 2560: c = new RegistrationTLVErrorException(); break;
    case 2561: c = new RegistrationCertificateErrorException(); break;
    case 2562: c = new RegistrationInvalidCertificateException(); break;
    case 2563: c = new RegistrationInvalidSignatureException(); break;
    case 2564: c = new RegistrationUnknonwnCertificateException(); break;
    case 2565: c = new RegistrationRevokedCertificateException(); break;
    case 2566: c = new RegistrationExpiredCertificateException(); break;
    case 2567: c = new RegistrationUnknownDeviceException(); break;
    
    // Codes 3001 to 3003 map to authentication exceptions.
    case 3001: c = new AuthenticationErrorException(); break;
    case 3002: c = new NotAllowedException(); break;
    case 3003: c = new PasswordChipheringErrorException(); break;
    
    // File I/O codes run from 4001 to 4013 without gaps.
    case 4001: c = new InvalidPathException(); break;
    case 4002: c = new InvalidNameException(); break;
    case 4003: c = new AccessDeniedException(); break;
    case 4004: c = new NoNextException(); break;
    case 4005: c = new InvalidTypeException(); break;
    case 4006: c = new DoesNotExistException(); break;
    case 4007: c = new NoMoreHandlesException(); break;
    case 4008: c = new InvalidHandleException(); break;
    case 4009: c = new EndOfFileException(); break;
    case 4010: c = new RootReachedException(); break;
    case 4011: c = new WrongURIException(); break;
    case 4012: c = new FileIOUnavailableException(); break;
    case 4013: c = new FileIODefaultErrorException(); break;
    
    // These four classes are not imported, so they resolve to types in this package. They must
    // extend RoofException for the assignment to c to compile.
    case 5001: c = new ErrorException(); break;
    case 5002: c = new TimeoutException(); break;
    case 5003: c = new NetworkErrorException(); break;
    // A type in the same package takes precedence over java.lang. This InterruptedException is
    // therefore the package's own class, not java.lang.InterruptedException, which is a checked
    // exception and could not be assigned to c.
    case 5004: c = new InterruptedException(); break;
    
    // Unmatched codes, including 0 and gaps such as 1005 or 2006, are passed into the exception
    // itself. For example, createFromCode(1005) yields an UnknownErrorException given 1005.
    default:
      c = new UnknownErrorException(code);
      
    }
    // The exception is returned rather than thrown, so the caller decides whether to throw it.
    return c;
  }

}
