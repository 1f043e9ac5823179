// Stand-in for the host platform: an entry shown as cards; selecting a card makes its row the entry's current row.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public void selectCard(int rowIndex) {
        selectRows(rowIndex);
    }
}
