/*
 * Writes a stand-in for a Microsoft Money (.mny) file. Money itself is a host program and is not
 * rebuilt, and Jackcess cannot write Money's MSISAM format, so this writes an Access 2000 database
 * with the six tables MnyDump reads, holding only the columns it reads, under Money's names and types.
 *
 * Usage: java -cp "target/lib/*" stubs/MakeSample.java stubs/sample.mny
 */
import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Builds the sample database in one pass: main deletes any existing output file and creates the
 * database, then calls table once for each of six tables. table turns each space-separated
 * "name:TYPE" spec into a column through DataType.valueOf and adds the given rows in order. Each
 * row's values must follow that column order.
 */
public class MakeSample {

    /** Money's "no date" value. */
    static final LocalDateTime NO_DATE = LocalDateTime.of(10000, 2, 28, 0, 0);

    static LocalDateTime date(int y, int m, int d) { return LocalDateTime.of(y, m, d, 0, 0); }

    static BigDecimal money(String s) { return new BigDecimal(s); }

    /** Creates a table from "name:TYPE" column specs and adds the rows. */
    static void table(Database db, String name, String columns, Object[]... rows) throws Exception {
        TableBuilder tb = new TableBuilder(name);
        for (String spec : columns.split(" ")) {
            String[] nameType = spec.split(":");
            tb.addColumn(new ColumnBuilder(nameType[0], DataType.valueOf(nameType[1])));
        }
        Table t = tb.toTable(db);
        for (Object[] row : rows) t.addRow(row);
    }

    public static void main(String[] args) throws Exception {
        File out = new File(args[0]);
        out.delete();
        try (Database db = DatabaseBuilder.create(Database.FileFormat.V2000, out)) {
            table(db, "ACCT", "hacct:LONG szFull:TEXT szAls:TEXT fClosed:BOOLEAN fRetirement:BOOLEAN"
                    + " fTaxRel:BOOLEAN fBusiness:BOOLEAN dtOpen:SHORT_DATE_TIME amtOpen:MONEY"
                    + " amtEndRec:MONEY dIntRate:DOUBLE hcrnc:LONG",
                new Object[]{1, "Checking, \"Main\"", "chk", false, false, true, false,
                    date(2020, 1, 15), money("100"), money("250.5"), 1.5, 45},
                new Object[]{2, "=Savings", null, true, true, false, true,
                    NO_DATE, money("0"), money("1000"), 0.0, 45});
            table(db, "CAT", "hcat:LONG szFull:TEXT szAls:TEXT nLevel:LONG hcatParent:LONG"
                    + " fTax:BOOLEAN fHidden:BOOLEAN",
                new Object[]{10, "Food", "food", 0, 0, false, false},
                new Object[]{11, "Groceries", "groc", 1, 10, true, true});
            table(db, "PAY", "hpay:LONG szFull:TEXT szAls:TEXT hpayParent:LONG fVendor:BOOLEAN fCust:BOOLEAN",
                new Object[]{20, "Acme Market", "acme", 0, true, false},
                new Object[]{21, "-Refunds Inc", null, 20, false, true});
            table(db, "TRN", "htrn:LONG hacct:LONG hcat:LONG lHpay:LONG dt:SHORT_DATE_TIME"
                    + " dtSent:SHORT_DATE_TIME dtPost:SHORT_DATE_TIME dtCleared:SHORT_DATE_TIME amt:MONEY"
                    + " szId:TEXT mMemo:MEMO amtVat:MONEY fReimburse:BOOLEAN fRefund:BOOLEAN"
                    + " fCCPmt:BOOLEAN fDebtPlan:BOOLEAN",
                new Object[]{100, 1, 11, 20, date(2021, 3, 1), null, date(2021, 3, 2), NO_DATE,
                    money("-42.1"), "101", "@weekly shop", money("2.1"), false, false, true, false},
                new Object[]{101, 1, 99, 21, date(2021, 3, 5), date(2021, 3, 4), null, null,
                    money("-300"), null, "to savings", null, true, true, false, true},
                new Object[]{102, 2, 0, -1, date(2021, 3, 6), null, null, null,
                    money("300"), null, null, null, false, false, false, false});
            table(db, "TRN_SPLIT", "htrn:LONG htrnParent:LONG iSplit:LONG",
                new Object[]{103, 100, 0},
                new Object[]{104, 100, 1});
            table(db, "TRN_XFER", "htrnFrom:LONG htrnLink:LONG",
                new Object[]{101, 102},
                new Object[]{100, 999});
        }
    }
}
