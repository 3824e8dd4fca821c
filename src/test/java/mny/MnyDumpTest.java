/*
 * Runs MnyDump.main once for the whole class on the sample Money file, writing into a temporary
 * directory and capturing what it prints, and then each test reads one of the six CSVs back and
 * compares exact rows. The esc and cell tests fix the expected per-value rules: formula guarding,
 * CSV quoting, and blanks for null, "null" and Money's no-date value.
 */
package mny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs MnyDump.main on the stand-in Money file stubs/sample.mny and reads the CSVs back. */
public class MnyDumpTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Static, so the single dump run feeds every test method.
     */
    static File outDir;
    static String printed;

    @BeforeClass
    public static void dump() throws Exception {
        // The "csv" directory is not created here, so the dump must make it or the file reads
        // below fail.
        outDir = new File(tmp.getRoot(), "csv");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush and UTF-8 on both sides keep the captured text decodable at the buffer read
        // below.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            MnyDump.main(new String[]{"stubs/sample.mny", outDir.getPath()});
        } finally {
            // Restored in finally, so a throwing main cannot leave System.out redirected for later
            // tests.
            System.setOut(out);
        }
        printed = buf.toString(StandardCharsets.UTF_8);
    }

    static List<String> lines(String name) throws Exception {
        return Files.readAllLines(new File(outDir, name).toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void acctRowsCarryFlagsDatesBalancesAndBlankNoDate() throws Exception {
        // The second row shows "=Savings" gaining an apostrophe, the null alias and no-date open
        // date turning blank, and money printed to four places, so "0" becomes 0.0000.
        assertEquals(List.of(
            "\uFEFFhacct,name,alias,closed,retirement,tax_related,business,open_date,open_balance,end_balance,interest_rate,currency",
            "1,\"Checking, \"\"Main\"\"\",chk,false,false,true,false,2020-01-15T00:00,100.0000,250.5000,1.5,45",
            "2,'=Savings,,true,true,false,true,,0.0000,1000.0000,0.0,45"), lines("ACCT.csv"));
    }

    @Test
    public void catRowCarriesLevelParentAndFlags() throws Exception {
        // Index 2 is the second data row after the header.
        assertEquals("11,Groceries,groc,1,10,true,true", lines("CAT.csv").get(2));
    }

    @Test
    public void payRowCarriesParentAndFlags() throws Exception {
        assertEquals("21,'-Refunds Inc,,20,false,true", lines("PAY.csv").get(2));
    }

    @Test
    public void trnRowsLookUpAccountCategoryAliasAndPayee() throws Exception {
        // Category 99 has no CAT row, so its raw handle appears with a blank alias. Category 0,
        // payee -1 and the null memo all print blank.
        assertEquals(List.of(
            "100,2021-03-01T00:00,,2021-03-02T00:00,,-42.1000,101,'@weekly shop,\"Checking, \"\"Main\"\"\",Groceries,groc,Acme Market,2.1000,false,false,true,false",
            "101,2021-03-05T00:00,2021-03-04T00:00,,,-300.0000,,to savings,\"Checking, \"\"Main\"\"\",99,,'-Refunds Inc,,true,true,false,true",
            "102,2021-03-06T00:00,,,,300.0000,,,'=Savings,,,,,false,false,false,false"),
            lines("TRN.csv").subList(1, 4));
    }

    @Test
    public void trnSplitRows() throws Exception {
        assertEquals(List.of("103,100,0", "104,100,1"), lines("TRN_SPLIT.csv").subList(1, 3));
    }

    @Test
    public void trnXferTakesFromSideAndBothAccountNames() throws Exception {
        // Link 999 has no TRN row, so its account name is "?". The date and amount come from
        // transaction 101, the from side.
        assertEquals(List.of(
            "101,102,2021-03-05T00:00,-300.0000,\"Checking, \"\"Main\"\"\",'=Savings",
            "100,999,2021-03-01T00:00,-42.1000,\"Checking, \"\"Main\"\"\",?"),
            lines("TRN_XFER.csv").subList(1, 3));
    }

    @Test
    public void printsCompleteAndWritesBomBeforeHeader() throws Exception {
        // The banner comes first, then each file name indented by two spaces.
        assertTrue(printed.startsWith("=== DUMP COMPLETE ===" + System.lineSeparator()));
        for (String name : List.of("ACCT.csv", "CAT.csv", "PAY.csv", "TRN.csv", "TRN_SPLIT.csv", "TRN_XFER.csv")) {
            assertTrue(name, printed.contains("  " + name));
        }
        assertEquals("\uFEFFhtrn,htrn_parent,split_index", lines("TRN_SPLIT.csv").get(0));
    }

    @Test
    public void escGuardsFormulasThenQuotesAndCellBlanks() {
        assertEquals("'=SUM(A1)", MnyDump.esc("=SUM(A1)"));
        assertEquals("'+1", MnyDump.esc("+1"));
        assertEquals("'-5", MnyDump.esc("-5"));
        assertEquals("'@x", MnyDump.esc("@x"));
        assertEquals("' =x", MnyDump.esc(" =x"));
        assertEquals("plain", MnyDump.esc("plain"));
        assertEquals("\"a,\"\"b\"\"\"", MnyDump.esc("a,\"b\""));
        // Guarding happens before quoting, so the apostrophe lands inside the quotes.
        assertEquals("\"'=a,b\"", MnyDump.esc("=a,b"));
        // A leading newline is both guarded and forces quoting.
        assertEquals("\"'\nx\"", MnyDump.esc("\nx"));
        for (Object blank : new Object[]{null, "null", "+10000-02-28T00:00", "10000-02-28"}) {
            assertEquals("", MnyDump.esc(blank));
            assertEquals("", MnyDump.cell(blank));
        }
        // Unlike esc, cell neither guards nor quotes.
        assertEquals("=a,b", MnyDump.cell("=a,b"));
    }
}
