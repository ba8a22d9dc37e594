#!/usr/bin/env bash
# Stand-in for the maker's packing tool, which this project does not hold.
# Writes a secure file in the format that the tlsecloader stand-in reads: a jar of
# CLASSES_DIR, padded with zero bytes to a multiple of 8, encrypted with
# Blowfish/CBC/NoPadding under SecureConnection's key and IV (its 8 zero key
# bytes, given to openssl at its key length: Blowfish repeats a short key).
# Usage: pack.sh CLASSES_DIR OUT_FILE
set -euo pipefail
jar="$(mktemp)"
trap 'rm -f "$jar"' EXIT
jar cfM "$jar" -C "$1" .
head -c $(( (8 - $(stat -c %s "$jar") % 8) % 8 )) /dev/zero >> "$jar"
openssl enc -bf-cbc -provider legacy -provider default -nopad \
	-K 00000000000000000000000000000000 -iv 0000000000000000 -in "$jar" -out "$2"
