// Stand-in for the camera SDK's date-time argument (com.Player.Source.TDateTime) of a file download.
package com.Player.Source;

public class TDateTime {
}
