/*
 * Part of the school server stand-in (see SchoolServer): Photo gallery and learning material (getfolder, galerilst, image, gfcvlist, getFixSubCou, getcategoryitem, getlearningarea).
 */
package school;

class Media {

    static void install(SchoolServer s) {
    }
}
