#!/usr/bin/env python3
# Stand-in for the Arduino board of the Guitayourt experiment: not the board's firmware, only what
# the sketch needs to run on a machine without a board. It opens a pseudo-terminal in raw mode and
# links it as /dev/ttyACM0 (run it as root). Each byte that the program sends is printed, one to a
# line; 'g' and 'm' are answered with "g" and "m". Each line typed on standard input (a sensor
# reading 0-1023 while setting, a period in microseconds while measuring) is sent to the program,
# ending with a carriage return. The link is removed at the end of the input, on Ctrl-C and on SIGTERM.
import os, pty, select, signal, sys, tty

LIEN = "/dev/ttyACM0"
REPONSES = {b"g": b"g\r", b"m": b"m\r"}


def main():
    maitre, esclave = pty.openpty()
    tty.setraw(esclave)
    if os.path.lexists(LIEN):
        os.remove(LIEN)
    os.symlink(os.ttyname(esclave), LIEN)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    entree = b""
    try:
        while True:
            prets, _, _ = select.select([maitre, 0], [], [])
            if maitre in prets:
                for octet in os.read(maitre, 1024):
                    commande = bytes([octet])
                    print(commande.decode("latin-1"), flush=True)
                    if commande in REPONSES:
                        os.write(maitre, REPONSES[commande])
            if 0 in prets:
                lu = os.read(0, 1024)
                if not lu:
                    break
                entree += lu
                while b"\n" in entree:
                    ligne, entree = entree.split(b"\n", 1)
                    os.write(maitre, ligne.strip() + b"\r")
    except KeyboardInterrupt:
        pass
    finally:
        os.remove(LIEN)


if __name__ == "__main__":
    main()
