#!/bin/bash
# Stand-in mail server for trying Security's expiry notices on this machine: a local SMTPS server,
# Debian's python3-aiosmtpd with its Debugging handler, which prints every message it receives.
# Usage: stubs/smtps-server.sh [PORT]   (listens on localhost:PORT, 8465 when none is given)
# In the current folder it makes a self-signed certificate for localhost (smtps-cert.pem,
# smtps-key.pem) and smtps-trust.p12 (password changeit) for java -Djavax.net.ssl.trustStore.
set -e
PORT=${1:-8465}
/usr/bin/python3 -c 'import aiosmtpd' 2>/dev/null || { apt-get update && apt-get install -y python3-aiosmtpd; }
if [ ! -f smtps-trust.p12 ]; then
	openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=localhost -addext subjectAltName=DNS:localhost -keyout smtps-key.pem -out smtps-cert.pem
	keytool -importcert -noprompt -alias smtps -file smtps-cert.pem -keystore smtps-trust.p12 -storetype PKCS12 -storepass changeit
fi
exec /usr/bin/python3 -m aiosmtpd -n -l localhost:$PORT --smtpscert smtps-cert.pem --smtpskey smtps-key.pem -c aiosmtpd.handlers.Debugging
