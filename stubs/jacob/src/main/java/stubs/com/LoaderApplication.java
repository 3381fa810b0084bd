package stubs.com;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Plain stand-in for the Light Loader COM server "Loader.Application" (a Windows program): Import
 * copies a readable cds file into the loader folder and makes it the active document, whose Verify
 * writes a summary and a detail report beside it.
 */
public class LoaderApplication {

    private Document activeDocument;

    public boolean Import(String cdsFile, String folder) throws IOException {
        File source = new File(cdsFile);
        if (!source.isFile() || !source.canRead()) {
            return false;
        }
        Path document = source.toPath().toAbsolutePath();
        if (folder != null && !folder.isBlank()) {
            Files.createDirectories(Path.of(folder));
            document = Path.of(folder, source.getName()).toAbsolutePath();
            if (!document.equals(source.toPath().toAbsolutePath())) {
                Files.copy(source.toPath(), document, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        activeDocument = new Document(document);
        return true;
    }

    public Document getActiveDocument() {
        return activeDocument;
    }

    /** An imported cds document. */
    public static class Document {

        private final Path path;

        Document(Path path) {
            this.path = path;
        }

        public String getName() {
            return path.toString();
        }

        /** Accepts a document with at least one non-blank line. */
        public boolean Verify() throws IOException {
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
            long filled = lines.stream().filter(line -> !line.isBlank()).count();
            boolean accepted = filled > 0;
            StringBuilder detail = new StringBuilder();
            for (int i = 0; i < lines.size(); i++) {
                detail.append("line ").append(i + 1).append(": ")
                        .append(lines.get(i).isBlank() ? "empty" : lines.get(i).length() + " characters").append('\n');
            }
            Files.writeString(Path.of(path + ".sumrep.txt"), "file: " + path + "\nsize: " + Files.size(path)
                    + "\nlines: " + lines.size() + "\nresult: " + (accepted ? "accepted" : "rejected") + "\n");
            Files.writeString(Path.of(path + ".detrep.txt"), detail.toString());
            return accepted;
        }
    }
}
