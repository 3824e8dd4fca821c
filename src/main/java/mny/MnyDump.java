/*
 * Opens the .mny database read-only through Jackcess and first reads the ACCT, CAT and PAY tables
 * into maps from handle to name. It then writes one UTF-8 CSV per table into the output directory.
 * The TRN and TRN_XFER rows swap numeric handles for those names, and TRN_XFER also takes each
 * transfer's date, amount and account from a second pass over TRN. Text cells go through esc,
 * which blanks some values, guards against formulas and quotes, while cell only blanks. writeCsv
 * joins the fields it is given as they are, so the lookup maps must be filled before the TRN and
 * TRN_XFER dumps read them.
 */
package mny;

import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.crypt.CryptCodecProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dump the ACCT, CAT, PAY, TRN, TRN_SPLIT and TRN_XFER data from a .mny file to CSV.
 *
 * Usage: MnyDump <input.mny> <output_dir>
 */
public class MnyDump {

    static long getLong(Row row, String col) {
        Object v = row.get(col);
        // A missing column value becomes 0, which the TRN dump treats as "no category" or "no
        // payee". A value that is not a Number throws ClassCastException.
        return v == null ? 0L : ((Number)v).longValue();
    }

    static Object getValue(Row row, String col) {
        return row.get(col);
    }

    /** Escape CSV field (RFC 4180) with formula-injection guard.
     *  Excel/LibreOffice treat cells starting with = + - @ as formulas;
     *  malicious MDB data like =cmd|... must be rendered as literal text.
     *  Prefix a single quote, the Excel convention for literal text. */
    static String esc(Object o) {
        if (o == null) return "";
        String s = String.valueOf(o);
        if (s.equals("null")) return "";
        // Both null and text whose prefix is one of these two strings come out as an empty cell.
        // The check runs before the formula guard, so such text is never prefixed or quoted.
        if (s.startsWith("+10000") || s.startsWith("10000-")) return "";
        if (s.isEmpty()) return s;
        // Formula injection guard
        if (s.matches("(?s)^\\s*[=+@-].*|^[\\r\\n\\t].*")) {
            // The pattern allows leading whitespace and a first character of a tab, CR or LF. So "
            // =SUM(A1)" becomes "' =SUM(A1)", and a negative number such as "-5" becomes "'-5".
            s = "'" + s;
        }
        boolean needQuote = s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r");
        // Quoting is decided after the guard has run, so an added quote mark is kept inside the
        // quotes. For example, a,"b" is written as "a,""b""".
        if (needQuote) s = s.replace("\"", "\"\"");
        return needQuote ? "\"" + s + "\"" : s;
    }

    /**
     * This applies the same blanking rules as esc but adds no quote prefix and no CSV quoting. It
     * is used for dates, amounts and handles rather than free text.
     */
    static String cell(Object o) {
        if (o == null) return "";
        String s = String.valueOf(o);
        if (s.equals("null")) return "";
        if (s.startsWith("+10000") || s.startsWith("10000-")) return "";
        return s;
    }

    static void writeCsv(File file, List<String> headers, List<List<String>> rows) throws IOException {
        // Each row must hold exactly as many fields as the headers, already escaped, because
        // fields are joined with bare commas. An existing file of the same name is overwritten,
        // and try-with-resources closes the writer even when a write fails.
        try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            // UTF-8 BOM so Excel detects the file as UTF-8
            w.write('\uFEFF');
            w.write(String.join(",", headers));
            w.newLine();
            for (List<String> row : rows) {
                w.write(String.join(",", row));
                w.newLine();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // The program needs two arguments, and fewer throw ArrayIndexOutOfBoundsException. mkdirs
        // also creates any missing parent directories of the output path.
        File inFile = new File(args[0]);
        File outDir = new File(args[1]);
        outDir.mkdirs();

        CryptCodecProvider codec = new CryptCodecProvider("");
        // The database is opened read-only, so dumping never changes the input file. The codec
        // provider lets Jackcess read the file through its crypt support.
        Database db = new DatabaseBuilder(inFile)
                .setReadOnly(true)
                .setCodecProvider(codec)
                .open();

        try {
            // Build lookup maps
            Map<Long, String> acctNames = new HashMap<>();
            Map<Long, String> catNames = new HashMap<>();
            Map<Long, String> catAliases = new HashMap<>();
            Map<Long, String> payNames = new HashMap<>();

            Table acctTbl = db.getTable("ACCT");
            // If two rows share a handle, the later one replaces the earlier. A null name is stored as
            // "" by str, so getOrDefault finds the key and never falls back to the handle for it.
            for (Row r : acctTbl) acctNames.put(getLong(r, "hacct"), str(r.get("szFull")));

            Table catTbl = db.getTable("CAT");
            for (Row r : catTbl) {
                catNames.put(getLong(r, "hcat"), str(r.get("szFull")));
                catAliases.put(getLong(r, "hcat"), str(r.get("szAls")));
            }

            Table payTbl = db.getTable("PAY");
            for (Row r : payTbl) payNames.put(getLong(r, "hpay"), str(r.get("szFull")));

            // ACCT
            List<String> acctHeaders = List.of(
                "hacct", "name", "alias", "closed", "retirement", "tax_related",
                "business", "open_date", "open_balance", "end_balance", "interest_rate", "currency"
            );
            List<List<String>> acctRows = new ArrayList<>();
            // This iterates acctTbl a second time, after the lookup pass, and reads every row again
            // from the start.
            for (Row r : acctTbl) {
                acctRows.add(List.of(
                    String.valueOf(getLong(r, "hacct")),
                    esc(r.get("szFull")), esc(r.get("szAls")),
                    String.valueOf(flag(r, "fClosed")),
                    String.valueOf(flag(r, "fRetirement")),
                    String.valueOf(flag(r, "fTaxRel")),
                    String.valueOf(flag(r, "fBusiness")),
                    cell(r.get("dtOpen")), cell(r.get("amtOpen")),
                    cell(r.get("amtEndRec")), cell(r.get("dIntRate")),
                    cell(r.get("hcrnc"))
                ));
            }
            writeCsv(new File(outDir, "ACCT.csv"), acctHeaders, acctRows);

            // CAT
            List<String> catHeaders = List.of("hcat", "name", "alias", "level", "parent", "tax", "hidden");
            List<List<String>> catRows = new ArrayList<>();
            for (Row r : catTbl) {
                catRows.add(List.of(
                    String.valueOf(getLong(r, "hcat")),
                    esc(r.get("szFull")), esc(r.get("szAls")),
                    String.valueOf(getLong(r, "nLevel")),
                    String.valueOf(getLong(r, "hcatParent")),
                    String.valueOf(flag(r, "fTax")),
                    String.valueOf(flag(r, "fHidden"))
                ));
            }
            writeCsv(new File(outDir, "CAT.csv"), catHeaders, catRows);

            // PAY
            List<String> payHeaders = List.of("hpay", "name", "alias", "parent", "vendor", "customer");
            List<List<String>> payRows = new ArrayList<>();
            for (Row r : payTbl) {
                payRows.add(List.of(
                    String.valueOf(getLong(r, "hpay")),
                    esc(r.get("szFull")), esc(r.get("szAls")),
                    String.valueOf(getLong(r, "hpayParent")),
                    String.valueOf(flag(r, "fVendor")),
                    String.valueOf(flag(r, "fCust"))
                ));
            }
            writeCsv(new File(outDir, "PAY.csv"), payHeaders, payRows);

            // TRN
            List<String> trnHeaders = List.of(
                "htrn", "date", "sent_date", "post_date", "cleared_date", "amount",
                "check_no", "memo", "account", "category", "category_alias", "payee",
                "vat", "reimburse", "refund", "cc_payment", "debt_plan"
            );
            List<List<String>> trnRows = new ArrayList<>();
            Table trnTbl = db.getTable("TRN");
            for (Row r : trnTbl) {
                long htrn = getLong(r, "htrn");
                long hacct = getLong(r, "hacct");
                long hcat = getLong(r, "hcat");
                long hpay = getLong(r, "lHpay");
                // A category handle of 0 gives an empty cell. An unknown nonzero handle, say 42, shows
                // as "42" in the name column, while its alias and an unknown payee show as empty.
                String catName = hcat == 0 ? "" : catNames.getOrDefault(hcat, String.valueOf(hcat));
                String catAlias = hcat == 0 ? "" : catAliases.getOrDefault(hcat, "");
                String payName = hpay == 0 ? "" : payNames.getOrDefault(hpay, "");
                trnRows.add(List.of(
                    String.valueOf(htrn),
                    cell(r.get("dt")), cell(r.get("dtSent")), cell(r.get("dtPost")),
                    cell(r.get("dtCleared")), cell(r.get("amt")),
                    esc(r.get("szId")), esc(r.get("mMemo")),
                    esc(acctNames.getOrDefault(hacct, String.valueOf(hacct))),
                    esc(catName), esc(catAlias), esc(payName),
                    cell(r.get("amtVat")),
                    String.valueOf(flag(r, "fReimburse")),
                    String.valueOf(flag(r, "fRefund")),
                    String.valueOf(flag(r, "fCCPmt")),
                    String.valueOf(flag(r, "fDebtPlan"))
                ));
            }
            writeCsv(new File(outDir, "TRN.csv"), trnHeaders, trnRows);

            // TRN_SPLIT
            List<String> splitHeaders = List.of("htrn", "htrn_parent", "split_index");
            List<List<String>> splitRows = new ArrayList<>();
            Table splitTbl = db.getTable("TRN_SPLIT");
            for (Row r : splitTbl) {
                splitRows.add(List.of(
                    String.valueOf(getLong(r, "htrn")),
                    String.valueOf(getLong(r, "htrnParent")),
                    String.valueOf(getLong(r, "iSplit"))
                ));
            }
            writeCsv(new File(outDir, "TRN_SPLIT.csv"), splitHeaders, splitRows);

            // TRN_XFER
            Map<Long, long[]> trnAccts = new HashMap<>();
            Map<Long, Object> trnDates = new HashMap<>();
            Map<Long, Object> trnAmounts = new HashMap<>();
            // TRN is iterated again to index each transaction by htrn, and a repeated htrn keeps the
            // last row's values. The one-element long array holds the account handle.
            for (Row r : trnTbl) {
                trnAccts.put(getLong(r, "htrn"), new long[]{getLong(r, "hacct")});
                trnDates.put(getLong(r, "htrn"), r.get("dt"));
                trnAmounts.put(getLong(r, "htrn"), r.get("amt"));
            }
            List<String> xferHeaders = List.of("from_htrn", "to_htrn", "date", "amount", "from_account", "to_account");
            List<List<String>> xferRows = new ArrayList<>();
            Table xferTbl = db.getTable("TRN_XFER");
            for (Row r : xferTbl) {
                long htrnFrom = getLong(r, "htrnFrom");
                long htrnLink = getLong(r, "htrnLink");
                // A link that matches no TRN row writes "?" in its account column, and its date and
                // amount come out empty because cell(null) returns "". The date and amount always come
                // from the "from" side.
                long[] fromAcct = trnAccts.get(htrnFrom);
                long[] toAcct = trnAccts.get(htrnLink);
                xferRows.add(List.of(
                    String.valueOf(htrnFrom), String.valueOf(htrnLink),
                    cell(trnDates.get(htrnFrom)), cell(trnAmounts.get(htrnFrom)),
                    esc(fromAcct != null ? acctNames.getOrDefault(fromAcct[0], String.valueOf(fromAcct[0])) : "?"),
                    esc(toAcct != null ? acctNames.getOrDefault(toAcct[0], String.valueOf(toAcct[0])) : "?")
                ));
            }
            writeCsv(new File(outDir, "TRN_XFER.csv"), xferHeaders, xferRows);

            System.out.println("=== DUMP COMPLETE ===");
            // This lists every file in the output directory, including any that were there before this
            // run.
            for (String name : outDir.list()) {
                System.out.println("  " + name);
            }
        } finally {
            db.close();
        }
    }

    static Object findValue(Table tbl, long htrnFilter, String col) {
        for (Row r : tbl) {
            if (getLong(r, "htrn") == htrnFilter) return r.get(col);
        }
        return "";
    }

    static String str(Object o) { return o == null ? "" : String.valueOf(o); }
    /**
     * The result is true only when the value is Boolean.TRUE. Null, false or a value of any other
     * type all give false.
     */
    static boolean flag(Row r, String col) {
        Object v = r.get(col);
        return v != null && Boolean.TRUE.equals(v);
    }
}
