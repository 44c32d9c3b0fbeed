package com.lanladex.roof.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanladex.roof.fileio.exceptions.EndOfFileException;
import com.lanladex.roof.nas_registration.exceptions.RegistrationUnknownDeviceException;

import java.util.concurrent.ExecutionException;

import org.junit.Test;

public class ExceptionFactoryTest {

    @Test
    public void codesMapToTheirExceptionsAndKeepTheirNumber() {
        RoofException eof = ExceptionFactory.createFromCode(4009);
        assertTrue(eof instanceof EndOfFileException);
        assertEquals(4009, eof.getErrorCode());
        assertTrue(ExceptionFactory.createFromCode(2567) instanceof RegistrationUnknownDeviceException);
        assertTrue(ExceptionFactory.createFromCode(5002) instanceof TimeoutException);

        RoofException unknown = ExceptionFactory.createFromCode(4242);
        assertTrue(unknown instanceof UnknownErrorException);
        assertEquals(4242, unknown.getErrorCode());
    }

    @Test
    public void mapperUnwrapsRoofCausesAndTurnsTimeoutsIntoRoofTimeouts() {
        RoofException cause = new NetworkErrorException();
        assertSame(cause, RoofException.MAPPER.apply(new ExecutionException(cause)));

        RoofException timeout = RoofException.MAPPER.apply(
                new ExecutionException(new java.util.concurrent.TimeoutException()));
        assertTrue(timeout instanceof TimeoutException);

        Exception plain = new IllegalStateException();
        assertSame(plain, RoofException.MAPPER.apply(plain).getCause());
    }
}
