/*
 * Keeps a two-dimensional grid of persisted values and writes it as the row count, the column
 * count and then each cell in row order through ObjectCodec. The column count is taken from the
 * first row, so every row is written with that width.
 */
package app.expr.eval;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import java.io.IOException;

/**
 * A table of values: the row and column counts, then each cell row by row through ObjectCodec.
 */
public class Sheet implements Persistable {

    private Persistable[][] cells;

    public Sheet() {
        cells = new Persistable[0][0];
    }

    @Override
    public void readFields(VersionedReader i) throws IOException {
        int rows = i.readInt();
        int columns = i.readInt();
        // Negative counts are rejected before allocation; the array creation would otherwise throw
        // NegativeArraySizeException.
        if (rows < 0 || columns < 0) {
            throw new IOException("negative size " + rows + "x" + columns);
        }
        cells = new Persistable[rows][columns];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                cells[r][c] = ObjectCodec.read(i);
            }
        }
    }

    @Override
    public void writeFields(VersionedWriter o) throws IOException {
        // An empty grid writes 0 and 0 and no cells; a 2x3 grid writes 2, 3 and then six cells.
        int columns = (cells.length > 0) ? cells[0].length : 0;
        o.writeInt(cells.length);
        o.writeInt(columns);
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < columns; c++) {
                ObjectCodec.write(o, cells[r][c]);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (int r = 0; r < cells.length; r++) {
            b.append("[");
            for (int c = 0; c < cells[r].length; c++) {
                if (c > 0) {
                    b.append(",");
                }
                // A 1x2 grid holding a and b prints as [a,b], and a null cell prints as null.
                b.append(cells[r][c]);
            }
            b.append("]");
        }
        return b.toString();
    }
}
