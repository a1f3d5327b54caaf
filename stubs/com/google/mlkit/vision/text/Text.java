package com.google.mlkit.vision.text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Stands in for ML Kit's Text: blocks of lines of words, made from tesseract's TSV output
 * (level, page, block, paragraph, line, word, left, top, width, height, conf, text).
 */
public class Text {
    private final List<TextBlock> blocks = new ArrayList<>();
    private final StringJoiner text = new StringJoiner("\n");

    Text(String tsv) {
        Map<String, TextBlock> blocksByNumber = new LinkedHashMap<>();
        Map<String, Line> linesByNumber = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] column = row.split("\t");
            // Only word rows (level 5) with text are kept and the box columns are dropped, so
            // unlike ML Kit no element has a bounding box.
            if (column.length < 12 || !"5".equals(column[0]) || column[11].trim().isEmpty()) {
                continue;
            }
            TextBlock block = blocksByNumber.computeIfAbsent(column[2], number -> new TextBlock());
            Line line = linesByNumber.computeIfAbsent(column[2] + "." + column[3] + "." + column[4], number -> {
                Line newLine = new Line();
                block.lines.add(newLine);
                return newLine;
            });
            line.elements.add(new Element(column[11].trim()));
        }
        blocks.addAll(blocksByNumber.values());
        for (Line line : linesByNumber.values()) {
            StringJoiner words = new StringJoiner(" ");
            for (Element element : line.elements) {
                words.add(element.text);
            }
            text.add(words.toString());
        }
    }

    public String getText() {
        return text.toString();
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    /**
     * Unlike ML Kit, blocks and lines here have no getText of their own.
     */
    public static class TextBlock {
        private final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final List<Element> elements = new ArrayList<>();

        public List<Element> getElements() {
            return elements;
        }
    }

    public static class Element {
        private final String text;

        Element(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
