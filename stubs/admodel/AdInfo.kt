// Stand-in for the maker's ad model (no ads are served).
package admodel

class AdInfo
