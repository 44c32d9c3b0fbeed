/*
 * Names native remote-access status codes by ordinal, with UNKNOWN catching the rest.
 */
package com.lanladex.roof.remoteaccess;

enum RemoteAccessError {
    NoError, // 0
    InvalidHostOrPort, // 1
    PrivateKeyError, // 2
    CertificateError, // 3
    Failed, // 4
    Timeout, // 5
    UNKNOWN // any number > 5 is unknown
}
