import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Build step: turns each readable resource source (src/main/cfg/NAME.txt, one entry a line:
 * key, type, value) into the binary NAME.cfg that ResourceTable's constructor reads: a 4-byte
 * entry count, then per entry a 4-byte key, a type byte and the typed value.
 * Keys are decimal or 0x-hex; types are s (string: the rest of the line), c (char), T and F
 * (booleans, no value), and 1, 2, 4, 8 (unsigned numbers of that many bytes).
 * Usage: java src/build/CfgCompiler.java SOURCE_DIR OUTPUT_DIR
 */
public class CfgCompiler {
    public static void main(String[] args) throws IOException {
        // Only files ending in .txt are compiled; any other file in SOURCE_DIR is left alone.
        File[] sources = new File(args[0]).listFiles((dir, name) -> name.endsWith(".txt"));
        new File(args[1]).mkdirs();
        for (File source : sources) {
            // The anchored pattern swaps only the last extension, so "a.txt.txt" becomes
            // "a.txt.cfg".
            String name = source.getName().replaceFirst("\\.txt$", ".cfg");
            compile(source, new File(args[1], name));
        }
    }

    static void compile(File source, File target) throws IOException {
        List<String[]> entries = new ArrayList<>();
        int lineNo = 0;
        for (String line : Files.readAllLines(source.toPath(), StandardCharsets.UTF_8)) {
            lineNo++;
            // A "#" counts as a comment only in the first column; after leading spaces the line is
            // parsed as an entry.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            // A limit of 3 keeps spaces inside a string value; key, type and value must be
            // separated by single spaces.
            String[] parts = line.split(" ", 3);
            if (parts.length < 2 || parts[1].length() != 1 || "sc12348TF".indexOf(parts[1]) < 0) {
                throw new IOException(source + ":" + lineNo + ": expected 'key type value'");
            }
            // A missing value is stored as "", which T and F never read.
            entries.add(new String[] {parts[0], parts[1], parts.length > 2 ? parts[2] : ""});
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(target))) {
            out.writeInt(entries.size());
            for (String[] entry : entries) {
                // Keys are written as 4 bytes, so bits above the low 32 are dropped; "0xFFFFFFFF"
                // is written as four 0xFF bytes.
                out.writeInt((int) number(entry[0]));
                char type = entry[1].charAt(0);
                out.writeByte(type);
                switch (type) {
                    // writeUTF writes a 2-byte length and then the text, so a string longer than
                    // 65535 encoded bytes makes it throw.
                    case 's': out.writeUTF(entry[2]); break;
                    case 'c': out.writeChar(entry[2].charAt(0)); break;
                    case 'T': case 'F': break;
                    default:
                        long value = number(entry[2].trim());
                        // The type digit gives the byte count, most significant byte first; type 2
                        // with value 0x1234 writes 0x12 0x34. Higher bits are dropped, so -1 with
                        // type 1 writes 0xFF.
                        for (int i = (type - '0') - 1; i >= 0; i--) {
                            out.writeByte((int) (value >> (8 * i)));
                        }
                }
            }
        }
    }

    static long number(String text) {
        // Only a lowercase "0x" prefix is read as hex.
        return text.startsWith("0x") ? Long.parseLong(text.substring(2), 16) : Long.parseLong(text);
    }
}
