/*
 * Plain mutable holder for one celestial body's position in several coordinate frames, plus orbit,
 * phase and size values; it has no behavior.
 */
package de.veldavio.twiled;

class Coor {
    double x, y, z;
    double dec, ra;
    double decTopocentric, raTopocentric;
    double decGeocentric, raGeocentric;
    double distanceTopocentric;
    double lon, lat;
    double az, alt;
    double phase;
    double orbitLon;
    double distance;
    double radius;
    double anomalyMean;
    double parallax;
    double moonAge;
    double diameter;
}
