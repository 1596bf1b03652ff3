#!/usr/bin/env python3
# Stand-in for the public-address reflector that UdpEndpoint.sendStunRequest asks:
# each "GG111" request on UDP ports 44446 and 44447 of the addresses given as
# arguments is answered with the address and port it came from
# ("Raddr from <reflector ip:port> is <ip>:<port>;").
# Usage: python3 stubs/reflector.py 127.0.0.3 127.0.0.4   (started by stubs/kamailio.sh)
import selectors, socket, sys

sel = selectors.DefaultSelector()
for ip in sys.argv[1:]:
    for port in (44446, 44447):
        s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        s.bind((ip, port))
        sel.register(s, selectors.EVENT_READ)
while True:
    for key, _ in sel.select():
        data, sender = key.fileobj.recvfrom(1500)
        if data.startswith(b"GG111"):
            answer = "Raddr from %s:%d is %s:%d;" % (key.fileobj.getsockname() + sender)
            key.fileobj.sendto(answer.encode(), sender)
