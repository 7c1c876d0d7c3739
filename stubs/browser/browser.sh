#!/bin/sh
# Browser stand-in: xdg-open runs it through the BROWSER environment variable. It opens nothing and
# appends each address it gets, one a line, to $BROWSER_LOG (default /tmp/browser.log).
for url in "$@"; do
    printf '%s\n' "$url" >> "${BROWSER_LOG:-/tmp/browser.log}"
done
