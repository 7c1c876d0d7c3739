#!/bin/sh
# Package installer stand-in, run by installer.desktop for Debian packages (.deb). It installs
# nothing and appends the file it was given, one a line, to $INSTALLER_LOG (default /tmp/installer.log).
for file in "$@"; do
    printf '%s\n' "$file" >> "${INSTALLER_LOG:-/tmp/installer.log}"
done
