#!/usr/bin/env bash
# Makes a test CA, a node certificate and a client certificate with openssl, all PEM with PKCS#8
# keys, into DIR (default examples/certs):
#   ca.pem ca.key           test certificate authority
#   node.pem node.key       CN=localhost, SAN DNS:localhost, IP:127.0.0.1 (server and client use)
#   client.pem client.key   CN=client (client use)
# Existing files are kept, so running it again changes nothing. At the end it prints the client
# certificate's identity ("sha256:" + hex SHA-256 of its DER), the value grant-union --fingerprint takes.
set -euo pipefail

dir="${1:-$(dirname "$0")/certs}"
mkdir -p "$dir"
cd "$dir"

key() { [ -f "$1" ] || { openssl genpkey -algorithm EC -pkeyopt ec_paramgen_curve:P-256 -out "$1.tmp" && mv "$1.tmp" "$1"; chmod 600 "$1"; }; }

key ca.key
if [ ! -f ca.pem ]; then
  openssl req -x509 -new -key ca.key -sha256 -days 3650 -subj "/CN=Test CA" \
    -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" -out ca.pem
fi

# issue NAME SUBJECT EXTENSIONS
issue() {
  key "$1.key"
  if [ ! -f "$1.pem" ]; then
    printf '%s\n' "$3" > "$1.ext"
    openssl req -new -key "$1.key" -subj "$2" -out "$1.csr"
    openssl x509 -req -in "$1.csr" -CA ca.pem -CAkey ca.key -CAcreateserial -days 825 -sha256 \
      -extfile "$1.ext" -out "$1.pem"
    rm -f "$1.csr" "$1.ext"
  fi
}

issue node "/CN=localhost" "basicConstraints=CA:FALSE
keyUsage=critical,digitalSignature,keyEncipherment
extendedKeyUsage=serverAuth,clientAuth
subjectAltName=DNS:localhost,IP:127.0.0.1"

issue client "/CN=client" "basicConstraints=CA:FALSE
keyUsage=critical,digitalSignature
extendedKeyUsage=clientAuth"

echo "sha256:$(openssl x509 -in client.pem -outform der | sha256sum | cut -d' ' -f1)"
