package com.briroza.common.utils.json;

/**
 * Strict JSON syntax check (RFC 8259): one value, nothing but white space around it.
 */
public class JsonValidator {

    private String mText;
    private int mPos;

    /**
     * @return true only when text is one well-formed JSON value; false for null
     */
    public boolean validate(String text) {
        if (text == null) {
            return false;
        }
        mText = text;
        mPos = 0;
        try {
            value();
            skipSpace();
            return mPos == mText.length();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void value() {
        skipSpace();
        char c = peek();
        if (c == '{') {
            object();
        } else if (c == '[') {
            array();
        } else if (c == '"') {
            string();
        } else if (c == '-' || (c >= '0' && c <= '9')) {
            number();
        } else if (!literal("true") && !literal("false") && !literal("null")) {
            throw new IllegalArgumentException();
        }
    }

    private void object() {
        mPos++;
        skipSpace();
        if (peek() == '}') {
            mPos++;
            return;
        }
        while (true) {
            skipSpace();
            if (peek() != '"') {
                throw new IllegalArgumentException();
            }
            string();
            skipSpace();
            expect(':');
            value();
            skipSpace();
            if (peek() == '}') {
                mPos++;
                return;
            }
            expect(',');
        }
    }

    private void array() {
        mPos++;
        skipSpace();
        if (peek() == ']') {
            mPos++;
            return;
        }
        while (true) {
            value();
            skipSpace();
            if (peek() == ']') {
                mPos++;
                return;
            }
            expect(',');
        }
    }

    private void string() {
        mPos++;
        while (true) {
            char c = next();
            if (c == '"') {
                return;
            }
            if (c < 0x20) {
                throw new IllegalArgumentException();
            }
            if (c == '\\') {
                c = next();
                if (c == 'u') {
                    for (int i = 0; i < 4; i++) {
                        if (Character.digit(next(), 16) < 0) {
                            throw new IllegalArgumentException();
                        }
                    }
                } else if ("\"\\/bfnrt".indexOf(c) < 0) {
                    throw new IllegalArgumentException();
                }
            }
        }
    }

    private void number() {
        if (peek() == '-') {
            mPos++;
        }
        if (peek() == '0') {
            mPos++;
        } else {
            digits();
        }
        if (peek() == '.') {
            mPos++;
            digits();
        }
        if (peek() == 'e' || peek() == 'E') {
            mPos++;
            if (peek() == '+' || peek() == '-') {
                mPos++;
            }
            digits();
        }
    }

    private void digits() {
        int start = mPos;
        while (peek() >= '0' && peek() <= '9') {
            mPos++;
        }
        if (mPos == start) {
            throw new IllegalArgumentException();
        }
    }

    private boolean literal(String word) {
        if (mText.startsWith(word, mPos)) {
            mPos += word.length();
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (next() != c) {
            throw new IllegalArgumentException();
        }
    }

    private void skipSpace() {
        while (mPos < mText.length() && " \t\r\n".indexOf(mText.charAt(mPos)) >= 0) {
            mPos++;
        }
    }

    private char peek() {
        return mPos < mText.length() ? mText.charAt(mPos) : 0;
    }

    private char next() {
        if (mPos >= mText.length()) {
            throw new IllegalArgumentException();
        }
        return mText.charAt(mPos++);
    }
}
