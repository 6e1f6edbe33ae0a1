package app.core;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class NetworkAddressUtils {
   public static final String findLocalIpv4Address() {
      String result = null;

      try {
         Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
         String found = null;

         while (found == null && interfaces != null && interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();

            try {
               if (!networkInterface.isUp()) {
                  continue;
               }
               if (networkInterface.isLoopback()) {
                  continue;
               }
            } catch (Exception e) {
               // An interface whose state can't be read is skipped, and the scan goes on to the
               // next one.
               continue;
            }

            Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
            Intrinsics.checkNotNullExpressionValue(addresses, "getInetAddresses(...)");
            // Only Inet4Address entries are considered, so IPv6 addresses on the same interface
            // are ignored.
            List<InetAddress> addressList = Collections.list(addresses);
            Intrinsics.checkNotNullExpressionValue(addressList, "list(...)");

            for (InetAddress address : addressList) {
               Inet4Address ipv4Address;
               if (address instanceof Inet4Address) {
                  ipv4Address = (Inet4Address) address;
               } else {
                  ipv4Address = null;
               }

               if (ipv4Address != null) {
                  String hostAddress = ipv4Address.getHostAddress();
                  if (hostAddress == null || !isSharedAddressSpace(hostAddress)) {
                     continue;
                  }
                  found = hostAddress;
                  break;
               }
            }
         }

         result = found;
      } catch (Exception e) {
      }

      return result;
   }

   // True for dotted addresses in 100.64.0.0/10.
   public static final boolean isSharedAddressSpace(String address) {
      // Parts that are not integers are dropped before the count check, so only the numeric pieces
      // are judged.
      Iterable<String> parts = StringsKt.split(address, new char[]{'.'}, false, 0);
      List<Integer> octets = new ArrayList<>();

      for (String part : parts) {
         Integer octet = StringsKt.toIntOrNull(part);
         if (octet != null) {
            octets.add(octet);
         }
      }

      if (octets.size() == 4 && octets.get(0) == 100) {
         int second = octets.get(1);
         if (64 <= second && second < 128) {
            return true;
         }
      }

      return false;
   }
}
