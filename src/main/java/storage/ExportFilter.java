/*
 * Accepts every path it is asked about; the owning DataDirectory is stored but not consulted.
 */
package storage;

import java.io.File;
import java.io.FileFilter;

final class ExportFilter implements FileFilter {

    final DataDirectory owner;

    ExportFilter(final DataDirectory owner) {
        this.owner = owner;
    }

    @Override
    public final boolean accept(final File pathname) {

        return true;
    }
}
